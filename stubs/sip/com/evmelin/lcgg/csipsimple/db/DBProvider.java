// Stand-in for the SIP engine: a plain replacement written from this app's callers (no audio, no network).
package com.evmelin.lcgg.csipsimple.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.evmelin.lcgg.csipsimple.api.SipManager;
import com.evmelin.lcgg.csipsimple.api.SipProfile;
import com.evmelin.lcgg.csipsimple.models.Filter;

/** Accounts and filters kept in SQLite. */
public class DBProvider extends ContentProvider {

	public static final String[] ACCOUNT_FULL_PROJECTION = {
		SipProfile.FIELD_ID, SipProfile.FIELD_ACC_ID, SipProfile.FIELD_ACTIVE, SipProfile.FIELD_DISPLAY_NAME,
		SipProfile.FIELD_WIZARD, SipProfile.FIELD_USERNAME, SipProfile.FIELD_REG_URI, SipProfile.FIELD_PROXY,
		SipProfile.FIELD_REALM, SipProfile.FIELD_SCHEME, SipProfile.FIELD_DATA, SipProfile.FIELD_DATATYPE,
		SipProfile.FIELD_TRANSPORT
	};

	private static final String ACCOUNTS = "accounts";
	private static final String FILTERS = "filters";

	private static final int MATCH_ACCOUNTS = 1;
	private static final int MATCH_ACCOUNT_ID = 2;
	private static final int MATCH_FILTERS = 3;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(SipManager.AUTHORITY, ACCOUNTS, MATCH_ACCOUNTS);
		MATCHER.addURI(SipManager.AUTHORITY, ACCOUNTS + "/#", MATCH_ACCOUNT_ID);
		MATCHER.addURI(SipManager.AUTHORITY, FILTERS, MATCH_FILTERS);
	}

	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, "csipsimple.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + ACCOUNTS + " ("
					+ SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ SipProfile.FIELD_ACC_ID + " TEXT, "
					+ SipProfile.FIELD_ACTIVE + " INTEGER DEFAULT 1, "
					+ SipProfile.FIELD_DISPLAY_NAME + " TEXT, "
					+ SipProfile.FIELD_WIZARD + " TEXT, "
					+ SipProfile.FIELD_USERNAME + " TEXT, "
					+ SipProfile.FIELD_REG_URI + " TEXT, "
					+ SipProfile.FIELD_PROXY + " TEXT, "
					+ SipProfile.FIELD_REALM + " TEXT, "
					+ SipProfile.FIELD_SCHEME + " TEXT, "
					+ SipProfile.FIELD_DATA + " TEXT, "
					+ SipProfile.FIELD_DATATYPE + " INTEGER, "
					+ SipProfile.FIELD_TRANSPORT + " INTEGER)");
			db.execSQL("CREATE TABLE " + FILTERS + " ("
					+ Filter.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Filter.FIELD_ACCOUNT + " INTEGER)");
		}

		/**
		 * The empty body means this stub applies no schema migration when the version passed to
		 * the helper is raised.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private Helper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new Helper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case MATCH_ACCOUNTS:
		case MATCH_ACCOUNT_ID:
			return ACCOUNTS;
		case MATCH_FILTERS:
			return FILTERS;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** For accounts/<id>, adds "id=?" to the caller's selection. */
	private static String where(Uri uri, String selection) {
		if (MATCHER.match(uri) != MATCH_ACCOUNT_ID)
			return selection;
		String byId = SipProfile.FIELD_ID + "=?";
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] args) {
		if (MATCHER.match(uri) != MATCH_ACCOUNT_ID)
			return args;
		int n = args == null ? 0 : args.length;
		String[] all = new String[n + 1];
		all[0] = uri.getLastPathSegment();
		if (n > 0)
			System.arraycopy(args, 0, all, 1, n);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		// Unlike the public provider, this stub does not call notifyChange after an insert, update
		// or delete, so observers of these URIs are not told of changes.
		long rowId = mHelper.getWritableDatabase().insert(table, null, values);
		if (rowId < 0)
			return null;
		Uri base = ACCOUNTS.equals(table) ? SipProfile.ACCOUNT_ID_URI_BASE : SipManager.FILTER_URI;
		return ContentUris.withAppendedId(base, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, so this stub reports no MIME type for any URI, where the public
		// provider returns the account and filter content types.
		return null;
	}
}
