package stub.host;

// Stand-in for the phone (host): the device's own contacts and call log, which the app reads
// through ContentResolver. Each is an in-memory SQLite table with the column names of
// ContactsContract and CallLog.Calls, seeded with a few rows.

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class Providers {

	/** One table answering query, insert, delete and update on any path of its authority. */
	public abstract static class Table extends ContentProvider {
		SQLiteDatabase db;
		private final String table;
		private final String columns;
		private final Object[][] rows;

		Table(String table, String columns, Object[][] rows) {
			this.table = table;
			this.columns = columns;
			this.rows = rows;
		}

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")");
			String[] names = columns.replaceAll(" [A-Z]+", "").split(", ");
			for (Object[] row : rows) {
				ContentValues v = new ContentValues();
				for (int i = 0; i < row.length; i++) {
					v.put(names[i], row[i] == null ? null : String.valueOf(row[i]));
				}
				db.insert(table, null, v);
			}
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The contacts app's locale-aware collation is not in plain SQLite.
			if (sortOrder != null) {
				sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
			}
			Cursor c = db.query(table, projection, selection, args, null, null, sortOrder);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = db.insert(table, null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int n = db.delete(table, selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			return n;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			int n = db.update(table, values, selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			return n;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** com.android.contacts: one phone number per contact (the Phone columns the app reads). */
	public static class Contacts extends Table {
		public Contacts() {
			super("phones", "contact_id INTEGER, display_name TEXT, data1 TEXT, sort_key TEXT, photo_id INTEGER", new Object[][] {
					{1, "张三", "13800000002", "zhang san", 0},
					{2, "李四", "138 0000 0003", "li si", 0},
					{3, "王五", "+86 139 0000 0004", "wang wu", 0},
					{4, "Alice", "13900000005", "Alice", 0},
					{5, "Bob", "13900000006", "Bob", 0},
					{6, "赵六", "010-12345678", "zhao liu", 0},
			});
		}

		/** Contact id of row n (0 first) in the contacts app's order. */
		public long contactId(int n) {
			Cursor c = db.query("phones", new String[] {"contact_id"}, null, null, null, null, "sort_key COLLATE NOCASE");
			try {
				if (!c.moveToPosition(n)) {
					throw new IllegalArgumentException("no contact row " + n + " of " + c.getCount());
				}
				return c.getLong(0);
			} finally {
				c.close();
			}
		}
	}

	/** call_log: calls of the last days, newest first under Calls.DEFAULT_SORT_ORDER. */
	public static class Calls extends Table {
		private static final long MIN = 60 * 1000L;

		public Calls() {
			super("calls", "number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT",
					rows(System.currentTimeMillis()));
		}

		private static Object[][] rows(long now) {
			// type: 1 incoming, 2 outgoing, 3 missed
			return new Object[][] {
					{"13800000002", now - 10 * MIN, 35, 1, 0, "张三", 2, ""},
					{"13800000002", now - 65 * MIN, 120, 2, 0, "张三", 2, ""},
					{"13900000005", now - 130 * MIN, 0, 3, 1, "Alice", 2, ""},
					{"13700000009", now - 26 * 60 * MIN, 48, 1, 0, null, 0, null},
					{"138 0000 0003", now - 3 * 24 * 60 * MIN, 60, 2, 0, "李四", 2, ""},
					{"13700000009", now - 4 * 24 * 60 * MIN, 0, 3, 0, null, 0, null},
					{"13800000002", now - 5 * 24 * 60 * MIN, 0, 3, 0, "张三", 2, ""},
			};
		}
	}
}
