// Stand-in for the SIP engine: a plain replacement written from this app's callers (no audio, no network).
package com.evmelin.lcgg.csipsimple.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Hands a call that is not a SIP account to the phone's own dialer. */
public class CallHandlerPlugin {

	public interface OnLoadListener {
		void onLoad(CallHandlerPlugin ch);
	}

	private final Context mContext;
	private PendingIntent mIntent;
	private String mNextExclude;

	public CallHandlerPlugin(Context context) {
		mContext = context;
	}

	public void loadFrom(long accountId, String number, OnLoadListener listener) {
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
		call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent = PendingIntent.getActivity(mContext, 0, call, PendingIntent.FLAG_UPDATE_CURRENT);
		mNextExclude = number;
		listener.onLoad(this);
	}

	public PendingIntent getIntent() {
		return mIntent;
	}

	/** The number whose next outgoing native call the SIP side must leave alone. */
	public String getNextExcludeTelNumber() {
		return mNextExclude;
	}
}
