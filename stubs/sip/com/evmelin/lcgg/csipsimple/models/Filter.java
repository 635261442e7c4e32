// Stand-in for the SIP engine: a plain replacement written from this app's callers (no audio, no network).
package com.evmelin.lcgg.csipsimple.models;

import android.content.ContentValues;

/** A dialing filter row tied to one account. */
public class Filter {

	public static final String FIELD_ID = "id";
	public static final String FIELD_ACCOUNT = "account";

	public int account;

	public ContentValues getDbContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(FIELD_ACCOUNT, account);
		return cv;
	}
}
