/*
 * Answers a ringing call by trying four techniques in turn from onHandleIntent: a hidden telephony
 * method reached by reflection, a fake wired-headset plug around a hook-button press, a bare
 * hook-button press, and a synthetic screen tap. Each later technique runs only when the one
 * before it throws. If all four throw, a short toast asks the user to answer by hand. The work
 * runs on the IntentService worker thread, one intent at a time, and no state is kept between
 * intents.
 */
package com.evmelin.lcgg.service;

import android.app.Instrumentation;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.evmelin.lcgg.aidl.ITelephony;
import com.evmelin.lcgg.tools.Log;

import java.lang.reflect.Method;

/**
 * 功能:来电自动接听
 */
public class AutoAnswerIntentService extends IntentService {

    /**
     * Public no-argument constructor, which the framework needs to create the service. The string
     * names the worker thread.
     */
    public AutoAnswerIntentService() {
        super("AutoAnswerIntentService");
    }

    public AutoAnswerIntentService(String name) {
        super(name);
    }

    // Simulates a tap at a fixed screen position
    private void answer() throws Exception{
        Instrumentation instrumentation = new Instrumentation();
        // Both events use the current uptime and the fixed screen point (40, 230) with meta state
        // 0, so together they make one tap. sendPointerSync blocks until the event is dispatched
        // and refuses to run on the main thread, so it depends on running from the worker thread.
        // Injecting into another app's window needs the event-injection permission; without it a
        // SecurityException falls through to the toast.
        MotionEvent eDown = MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_DOWN,40,230,0);
        instrumentation.sendPointerSync(eDown);
        MotionEvent eUp = MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_UP,40,230,0);
        instrumentation.sendPointerSync(eUp);
    }

    private void answerPhoneAidl(Context paramContext) throws Exception
    {
        // Uses the service's own system service, not the context parameter.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getDeclaredMethod looks only at the concrete runtime class. If that class does not
        // declare getITelephony, NoSuchMethodException sends control to the next technique.
        Class c = Class.forName(tm.getClass().getName());
        Method m = c.getDeclaredMethod("getITelephony");
        // The method is not public, so access checks must be turned off before invoke.
        m.setAccessible(true);
        // The cast works only if the returned binder proxy implements this app's ITelephony
        // interface. Otherwise a ClassCastException moves on to the next technique.
        ITelephony telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
        // The ringer is silenced before the answer call, so the ring stops even if answering fails
        // afterwards.
        telephonyService.silenceRinger();
        telephonyService.answerRingingCall();
    }

    // Fakes a headset plug, presses the headset button, then unplugs it again
    private void answerRingingCall(Context pContext) throws Exception{
        // The order is plug, hook down, hook up, unplug. A headset is therefore reported present
        // when the hook press arrives, and the unplugged state is restored at the end.
        // FLAG_RECEIVER_REGISTERED_ONLY limits the plug broadcasts to receivers registered at
        // runtime.
        Intent headSetPluggedIntent = new Intent(
                Intent.ACTION_HEADSET_PLUG);
        headSetPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        headSetPluggedIntent.putExtra("state", 1); // 0 = unplugged  1 = Headset with microphone 2 = Headset without microphone
        headSetPluggedIntent.putExtra("microphone", 1); // 0 = No microphone 1 = microphone
        headSetPluggedIntent.putExtra("name", "Headset");
        // Only receivers that hold CALL_PRIVILEGED get these ordered broadcasts.
        pContext.sendOrderedBroadcast(headSetPluggedIntent, android.Manifest.permission.CALL_PRIVILEGED);

        Intent btnDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent btnDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_HEADSETHOOK);
        btnDown.putExtra(Intent.EXTRA_KEY_EVENT, btnDownEvent);
        pContext.sendOrderedBroadcast(btnDown, android.Manifest.permission.CALL_PRIVILEGED);

        Intent btnUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent btnUpEvent = new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_HEADSETHOOK);
        btnUp.putExtra(Intent.EXTRA_KEY_EVENT, btnUpEvent);
        pContext.sendOrderedBroadcast(btnUp, android.Manifest.permission.CALL_PRIVILEGED);

        Intent headSetUnpluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
        headSetUnpluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        headSetUnpluggedIntent.putExtra("state", 0); // 0 = unplugged  1 = Headset with microphone 2 = Headset without microphone
        headSetUnpluggedIntent.putExtra("microphone", 1); // 0 = No microphone 1 = microphone
        headSetUnpluggedIntent.putExtra("name", "Headset");
        pContext.sendOrderedBroadcast(headSetUnpluggedIntent, android.Manifest.permission.CALL_PRIVILEGED);
    }

    /**
     * Same hook-button press as answerRingingCall, but with no fake headset plug around it.
     */
    private void answerPhoneHeadsethook(Context paramContext) throws Exception
    {
        // Simulate a press of the headset button to pick up the call
        Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        paramContext.sendOrderedBroadcast(buttonDown, android.Manifest.permission.CALL_PRIVILEGED);

        // Release of the headset button, sent on the same intent
        new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Replacing the extra on the already-sent intent makes the second broadcast carry the
        // ACTION_UP event.
        buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        paramContext.sendOrderedBroadcast(buttonDown, android.Manifest.permission.CALL_PRIVILEGED);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The base context is passed on to the broadcast helpers, which send through it.
        Context context = this.getBaseContext();
        //--1.aidl--//
        try
        {
            // The try blocks are nested so that each fallback runs only when every earlier
            // technique has thrown.
            answerPhoneAidl(context);
            Log.i("AutoAnswerIntentService", "onHandleIntent", true);
        }
        catch(Exception e1)
        {
            try {
                answerRingingCall(context);
                Log.i("AutoAnswerIntentService", "answerRingingCall", true);
            }catch (Exception e2){
                try
                {
                    answerPhoneHeadsethook(context);
                    Log.i("AutoAnswerIntentService", "answerPhoneHeadsethook", true);
                }
                catch(Exception e4) {
                    try
                    {
                        answer();
                        Log.i("AutoAnswerIntentService", "answer", true);
                    }
                    catch(Exception e3)
                    {
                        // The toast tells the user that the phone cannot answer automatically and
                        // asks them to answer by hand.
                        Toast.makeText(context, "您的手机不能自动接听，请手动听!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

}
