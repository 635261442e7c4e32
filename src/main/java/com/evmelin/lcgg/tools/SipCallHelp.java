/*
 * Places an outgoing SIP call through the ISipService held by MainActivity. The number is
 * normalized first. An account id of 0 or more calls the service directly. A negative id other
 * than -1 loads a call-handler plugin and fires its pending intent. Both static fields are
 * overwritten on every call.
 */
package com.evmelin.lcgg.tools;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evmelin.lcgg.MainActivity;
import com.evmelin.lcgg.csipsimple.api.ISipService;
import com.evmelin.lcgg.csipsimple.utils.CallHandlerPlugin;

public class SipCallHelp {
    private static final String TAG = "SipCallHelp";

    private static Preferences preferences;
    private static ISipService mISipService;

    public static void placeCallWithOption(Bundle b, Context pContext, String pNumber){
        // MainActivity.getInstance() must return an instance here. A null service only logs and
        // returns.
        mISipService = MainActivity.getInstance().mISipService;
        preferences = new Preferences(pContext);

        if (mISipService == null) {
            Log.i(TAG, "service is null", true);
            return;
        }

        // -1 means no account. Common.mSipAccountId replaces the initial value at once.
        Long accountToUse = Long.valueOf(-1);

        accountToUse = Common.mSipAccountId;

        String numberToCall = Utils.analysePhoneNumber(pNumber);

        // An empty result from number analysis places no call.
        if (!TextUtils.isEmpty(numberToCall)) {
            if (accountToUse >= 0) {
                try {
                    mISipService.makeCallWithOptions(numberToCall, accountToUse.intValue(), b);
                    Log.i(TAG, "makeCallWithOptions", true);
                } catch (RemoteException e) {
                    Log.i(TAG, "Service can't be called to make the call", true);
                }
            } else if (accountToUse != -1L) {
                CallHandlerPlugin ch = new CallHandlerPlugin(pContext);
                ch.loadFrom(accountToUse, numberToCall, new CallHandlerPlugin.OnLoadListener() {
                    @Override
                    public void onLoad(CallHandlerPlugin ch) {
                        Log.i(TAG, "placePluginCall", true);
                        // The callback passes the static service field, so it uses whatever value
                        // was stored when it runs.
                        placePluginCall(ch, mISipService);
                    }
                });
            }
        }
    }

    /**
     * The ignore request is made before send, so it is in place when the plugin's intent fires. A
     * RemoteException there is logged, and the intent is still sent.
     */
    private static void placePluginCall(CallHandlerPlugin ch, ISipService service) {
        try {
            String nextExclude = ch.getNextExcludeTelNumber();
            if (service != null && nextExclude != null) {
                try {
                    service.ignoreNextOutgoingCallFor(nextExclude);
                } catch (RemoteException e) {
                    Log.i(TAG, "Impossible to ignore next outgoing call", true);
                    e.printStackTrace();
                }
            }
            // Sending a cancelled pending intent throws CanceledException, which is logged below,
            // and no call is placed.
            ch.getIntent().send();
        } catch (PendingIntent.CanceledException e) {
            Log.i(TAG, "Pending intent cancelled", true);
            e.printStackTrace();
        }
    }
}
