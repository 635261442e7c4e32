// Stand-in for the SIP engine: a plain replacement written from this app's callers (no audio, no network).
package com.evmelin.lcgg.csipsimple.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evmelin.lcgg.csipsimple.api.ISipService;
import com.evmelin.lcgg.csipsimple.api.SipProfile;
import com.evmelin.lcgg.csipsimple.api.SipUri;
import com.evmelin.lcgg.csipsimple.db.DBProvider;

/** Looks calls up and prints the SIP URI it would dial on standard output; places no real call. */
public class SipService extends Service {

	private static final String TAG = "SipService";

	/** The SIP URI of the last call made, e.g. "sip:13800000000@127.0.0.1:5189"; null before any call. */
	public static String lastCall;

	/** The number given to the last ignoreNextOutgoingCallFor. */
	public static String ignoreNext;

	private final ISipService.Stub mBinder = new ISipService.Stub() {

		@Override
		public void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException {
			SipProfile account = SipProfile.getProfileFromDbId(SipService.this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
			if (account.id == -1) {
				System.out.println("sip: no account " + accountId + ", call to " + callee + " refused");
				return;
			}
			String server = account.reg_uri == null ? "" : account.reg_uri.replaceFirst("^sip:", "");
			lastCall = "sip:" + SipUri.encodeUser(callee) + "@" + server;
			System.out.println("sip: dial " + lastCall);
		}

		@Override
		public void removeAllAccounts() throws RemoteException {
			getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
			Log.i(TAG, "all accounts removed");
		}

		@Override
		public void ignoreNextOutgoingCallFor(String number) throws RemoteException {
			ignoreNext = number;
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
