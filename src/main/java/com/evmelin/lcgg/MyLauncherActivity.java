/*
 * Launch screen that restores the saved phone, password and agent id into Common and, one second
 * later, routes the user. With a saved phone it starts a call-tone download for the agent and goes
 * straight to MainActivity. Otherwise it asks the server whether registration and SMS verification
 * should be shown, stores both flags in preferences and opens LoginActivity. The activity acts as
 * its own download callback through UpdateProcessInterface and RequestTaskInterface.
 */
package com.evmelin.lcgg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.UI.activity.LoginActivity;
import com.evmelin.lcgg.request.DownLoadMusic;
import com.evmelin.lcgg.request.RequestTaskInterface;
import com.evmelin.lcgg.request.UpdateProcessInterface;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Preferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLauncherActivity extends Activity implements UpdateProcessInterface,
        RequestTaskInterface {
    private String TAG = "MyLauncherActivity";
    private Handler mHandler;
    private Preferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        preferences = new Preferences(this);
        Common.myPhone = preferences.getPreferenceStringValue("my_phone");// 获取手机号
        Common.myPassword = preferences.getPreferenceStringValue("my_password"); // 获取密码
        Common.mAgentId = preferences.getPreferenceStringValue("sip_agent"); // 获取agentID

        // The app name serves as the agent name sent, URL-encoded, in the login-state query.
        Common.mAgentName = getString(R.string.app_name);

        mHandler = new Handler();
        // Routing runs 1000 ms after onCreate on the main thread, so the loading layout stays
        // visible meanwhile.
        mHandler.postDelayed(
                new Runnable() {

                    @Override
                    public void run() {
                        // Any non-empty saved phone counts as logged in; a null or empty value
                        // takes the login path.
                        if (Common.myPhone != null && Common.myPhone.length() > 0) {
                            getCallTone();
                            Intent intentPhone = new Intent(MyLauncherActivity.this,
                                    MainActivity.class);
                            startActivity(intentPhone);
                            // finish runs right after the download is started, without waiting for
                            // postExecute.
                            finish();
                        } else {
                            getLoginSet();
                        }
                    }

                }, 1000);

    }

    private void getCallTone() {
        // The download URL is Common.getMusic() followed directly by the agent id.
        DownLoadMusic music = new DownLoadMusic(this, Common.getMusic()
                + Common.mAgentId, this, this);
        music.execute();
    }

    /**
     * 获取注册和短信验证码的显示设置
     */
    private void getLoginSet() {
        RequestQueue mQueue = Volley.newRequestQueue(this);
        String url = "";
        try {
            // UTF-8 is a charset every Java platform must support, so the empty catch is not
            // expected to run.
            url = Common.mUrl + "szdh/loginState.php?type=isShowReg&acct=" + URLEncoder.encode(Common.mAgentName, "utf-8");
        } catch (UnsupportedEncodingException e1) {

        }

        Log.i(TAG, url);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, response.toString());
                try {
                    JSONObject jsonObject = response.getJSONObject("data");
                    // Expects data.state and data.mstate as numbers: 0 hides the feature and any
                    // other number shows it, so a state of 2 sets isShowRegister true.
                    if (jsonObject.getInt("state") == 0) {
                        Common.isShowRegister = false;
                    } else {
                        Common.isShowRegister = true;
                    }
                    if (jsonObject.getInt("mstate") == 0) {
                        Common.isShowSmsVerification = false;
                    } else {
                        Common.isShowSmsVerification = true;
                    }

                } catch (JSONException e) {
                } finally {
                    // finally runs even when a key is missing. A missing mstate after a valid
                    // state updates the register flag but leaves the SMS flag at its earlier
                    // value, and both are still saved before LoginActivity opens.
                    preferences.setPreferenceBooleanValue("isShowSmsVerification", Common.isShowSmsVerification);
                    preferences.setPreferenceBooleanValue("isShowRegister", Common.isShowRegister);

                    // 登录页面
                    Intent intent = new Intent(MyLauncherActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Nothing is read from the server here; the flags already in Common are saved and
                // the login screen still opens.
                preferences.setPreferenceBooleanValue("isShowSmsVerification", Common.isShowSmsVerification);
                preferences.setPreferenceBooleanValue("isShowRegister", Common.isShowRegister);

                // 登录页面
                Intent intent = new Intent(MyLauncherActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        mQueue.add(jsObjRequest);
    }

    @Override
    public void processUpate(int progress) {

    }

    @Override
    public void postExecute(String result) {
        // The download result is only logged.
        Log.e("ss", result);

    }
}
