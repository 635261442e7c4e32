// Stand-in for the SIP engine: a plain replacement written from this app's callers (no audio, no network).
package com.evmelin.lcgg.csipsimple.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * This stub's profile carries only these thirteen columns, while the public SipProfile has many
 * more fields for registration, media and security settings; the cursor constructor,
 * getDbContentValues and the accounts table here read and write only these thirteen.
 */
public class SipProfile {

	public static final String FIELD_ID = "id";
	public static final String FIELD_ACC_ID = "acc_id";
	public static final String FIELD_ACTIVE = "active";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_WIZARD = "wizard";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_REG_URI = "reg_uri";
	public static final String FIELD_PROXY = "proxy";
	public static final String FIELD_REALM = "realm";
	public static final String FIELD_SCHEME = "scheme";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_DATATYPE = "datatype";
	public static final String FIELD_TRANSPORT = "transport";

	public static final Uri ACCOUNT_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts");
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts/");

	public long id = -1;
	public String acc_id;
	public boolean active = true;
	public String display_name;
	public String wizard;
	public String username;
	public String reg_uri;
	public String[] proxies;
	public String realm;
	public String scheme;
	public String data;
	public int datatype;
	public int transport;

	public SipProfile() {
	}

	/** Reads the columns the cursor has; the others keep their defaults. */
	public SipProfile(Cursor c) {
		int i;
		if ((i = c.getColumnIndex(FIELD_ID)) >= 0) id = c.getLong(i);
		if ((i = c.getColumnIndex(FIELD_ACC_ID)) >= 0) acc_id = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_ACTIVE)) >= 0) active = c.getInt(i) != 0;
		if ((i = c.getColumnIndex(FIELD_DISPLAY_NAME)) >= 0) display_name = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_WIZARD)) >= 0) wizard = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_USERNAME)) >= 0) username = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_REG_URI)) >= 0) reg_uri = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_PROXY)) >= 0 && !c.isNull(i)) proxies = TextUtils.split(c.getString(i), "\\|");
		if ((i = c.getColumnIndex(FIELD_REALM)) >= 0) realm = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_SCHEME)) >= 0) scheme = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_DATA)) >= 0) data = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_DATATYPE)) >= 0) datatype = c.getInt(i);
		if ((i = c.getColumnIndex(FIELD_TRANSPORT)) >= 0) transport = c.getInt(i);
	}

	/** The id is left out while the profile is not saved yet (id -1), so the database assigns one. */
	public ContentValues getDbContentValues() {
		ContentValues cv = new ContentValues();
		if (id >= 0)
			cv.put(FIELD_ID, id);
		cv.put(FIELD_ACC_ID, acc_id);
		cv.put(FIELD_ACTIVE, active ? 1 : 0);
		cv.put(FIELD_DISPLAY_NAME, display_name);
		cv.put(FIELD_WIZARD, wizard);
		cv.put(FIELD_USERNAME, username);
		cv.put(FIELD_REG_URI, reg_uri);
		cv.put(FIELD_PROXY, proxies == null ? null : TextUtils.join("|", proxies));
		cv.put(FIELD_REALM, realm);
		cv.put(FIELD_SCHEME, scheme);
		cv.put(FIELD_DATA, data);
		cv.put(FIELD_DATATYPE, datatype);
		cv.put(FIELD_TRANSPORT, transport);
		return cv;
	}

	public static ArrayList<SipProfile> getAllProfiles(Context ctxt, boolean onlyActive, String[] projection) {
		ArrayList<SipProfile> result = new ArrayList<SipProfile>();
		String selection = onlyActive ? FIELD_ACTIVE + "=?" : null;
		String[] args = onlyActive ? new String[] { "1" } : null;
		Cursor c = ctxt.getContentResolver().query(ACCOUNT_URI, projection, selection, args, null);
		if (c != null) {
			try {
				while (c.moveToNext())
					result.add(new SipProfile(c));
			} finally {
				c.close();
			}
		}
		return result;
	}

	/** A new, unsaved profile (id -1) when there is no account with that id. */
	public static SipProfile getProfileFromDbId(Context ctxt, long accountId, String[] projection) {
		if (accountId >= 0) {
			Cursor c = ctxt.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, accountId), projection, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst())
						return new SipProfile(c);
				} finally {
					c.close();
				}
			}
		}
		return new SipProfile();
	}
}
