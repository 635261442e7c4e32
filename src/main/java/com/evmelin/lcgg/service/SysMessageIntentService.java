/*
 * Asks the server for the current system message. When its text differs from the last one saved,
 * the service posts a notification that opens SysMsgInterstitial with that text, then saves the
 * text. For example, if the saved text is "A" and the server sends "B", the user is notified and
 * "B" is saved. If "B" arrives again, nothing happens. Only the first element of data is used. The
 * comparison file sits in the dial image directory, and all parsing errors are swallowed.
 */
package com.evmelin.lcgg.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.activity.SysMsgInterstitial;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.FileUtils;
import com.evmelin.lcgg.tools.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能:读取系统消息服务
 */
public class SysMessageIntentService extends IntentService {

    public SysMessageIntentService() {
        super("SysMessageIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        request();
    }

    private void request(){

        // A new queue is built for each intent, with its cache cleared so the reply comes from the
        // server.
        RequestQueue mQueue = Volley.newRequestQueue(this);
        mQueue.getCache().clear();

        String url =  Common.submitQueryTextPath();
        // getBody is overridden, so the XML below becomes the POST body. No form parameters are
        // sent.
        StringRequest mRequest = new StringRequest(Request.Method.POST,url
                , new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("SystemActivity", response, true);

                // An empty body ends the handler before JSON parsing, leaving the saved message
                // untouched.
                if(response == null || response.length() <= 0) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // getString turns a numeric 1 into "1", so a status sent as either a string or
                    // a number passes.
                    if(jsonObject.getString("status").equals("1")) {
                        JSONArray dataJsonArray = jsonObject.getJSONArray("data");
                        // An empty data array makes getJSONObject(0) throw, and the empty catch
                        // below absorbs it.
                        JSONObject dataJsonObject = dataJsonArray.getJSONObject(0);

                        String content = dataJsonObject.getString("content");
                        FileUtils fileUtils = new FileUtils();

                        // A null result from readTxt is treated as no earlier message, so the user
                        // is notified.
                        String oldStr = fileUtils.readTxt(Common.getDialImageDirPath(), Common.mSysMessageTxtFileName);

                        if(oldStr == null || !oldStr.equals(content)) {
                            showInterstitialNotification(content
                                    , 1);

                            //保存消息内容
                            fileUtils.saveTxtFile(Common.getDialImageDirPath(), Common.mSysMessageTxtFileName, content);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {

            // Network errors are ignored. Nothing is shown or saved.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public byte[] getBody() {
                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                sb.append("<data>");
                sb.append("<type>systeminfo</type>");
                // Values are inserted without escaping. A null field appears as "null".
                sb.append("<uid>" + Common.mInfoId + "</uid>");
                sb.append("<phone>" + Common.myPhone + "</phone>");
                sb.append("</data>");

                byte[] b_body = null;
                try {
                    b_body = sb.toString().getBytes("utf-8");
                } catch (Exception e) {
                    b_body = sb.toString().getBytes();
                }
                return b_body;
            }
        };

        mQueue.add(mRequest);

    }

    /**
     * The notification title is the app name and its text is the message. Tapping it launches
     * SysMsgInterstitial with the text in the "SYS_MSG" extra.
     */
    @SuppressLint("InlinedApi")
    private void showInterstitialNotification(String msgContent, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent;
        PendingIntent contentIntent;
        Notification notif;
        String notiftitle = getString(R.string.app_name);

        notificationIntent = new Intent(this, SysMsgInterstitial.class);
        notificationIntent.putExtra("SYS_MSG", msgContent);
        // NEW_TASK is needed to start an activity from a service. CLEAR_TASK empties that task
        // first, so only the interstitial is shown.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so the
        // extra always holds the newest message.
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        int smallIconId = R.drawable.ic_launcher;

        notif= new Notification(smallIconId, notiftitle, System.currentTimeMillis());
        notif.setLatestEventInfo(this, notiftitle, msgContent, contentIntent);
        // DEFAULT_ALL turns on the default sound, vibration and lights together.
        notif.defaults = Notification.DEFAULT_ALL;
        // Every call passes 1 as the notification id, so a new message replaces the
        // one already shown.
        notificationManager.notify(notificationId, notif);
    }
}
