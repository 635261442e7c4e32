package com.evmelin.lcgg.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.evmelin.lcgg.MyApplication;
import com.evmelin.lcgg.tools.Common;

/**
 * The phone rings while a callback is awaited: CallingActivity is told to close and, with
 * auto-answer on, AutoAnswerIntentService picks the call up.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Only the ringing state counts, and only while Common.mShowAutoAnswer is on. All other
        // states are ignored.
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(state) || !Common.mShowAutoAnswer) {
            return;
        }
        // Sent even when auto-answer is off, so the waiting screen closes either way.
        context.sendBroadcast(new Intent(MyApplication.IN_COMING_CALLING_ACTION));
        if (Common.mIsAutoAnswer) {
            context.startService(new Intent(context, AutoAnswerIntentService.class));
        }
    }
}
