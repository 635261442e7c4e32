// Stand-in for the SIP engine: a plain replacement written from this app's callers (no audio, no network).
package com.evmelin.lcgg.csipsimple.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface {

	void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

	void removeAllAccounts() throws RemoteException;

	void ignoreNextOutgoingCallFor(String number) throws RemoteException;

	/** Local binder only: the service and its clients share one process. */
	public static abstract class Stub extends Binder implements ISipService {

		public static ISipService asInterface(IBinder obj) {
			if (obj instanceof ISipService)
				return (ISipService) obj;
			// Unlike AIDL stubs, a remote binder gives null.
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
