// Stand-in for the SIP engine: a plain replacement written from this app's callers (no audio, no network).
package com.evmelin.lcgg.csipsimple.utils;

import android.content.Context;

public class PreferencesProviderWrapper {

	private final Context mContext;

	public PreferencesProviderWrapper(Context context) {
		mContext = context;
	}
}
