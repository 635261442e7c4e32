// Stand-in for the SIP engine: a plain replacement written from this app's callers (no audio, no network).
package com.evmelin.lcgg.csipsimple.api;

import android.net.Uri;

public class SipManager {

	public static final String AUTHORITY = "com.evmelin.lcgg.csipsimple.db";

	public static final Uri FILTER_URI = Uri.parse("content://" + AUTHORITY + "/filters");
}
