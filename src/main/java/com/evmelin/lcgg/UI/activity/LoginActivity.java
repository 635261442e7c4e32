/*
 * Logs a user in with phone and password; on success it stores account details and opens
 * MainActivity. onClick checks the phone with Utils.isMobileNO and requires a password of at least
 * 6 characters before request_login posts to the login URL. The XML reply's Ret element selects
 * the outcome. On Ret "0", the credentials and several account fields go to Preferences and
 * Common.mAgentId is set. One second later, getMusic starts a DownLoadMusic task whose URL uses
 * that agent id. A static mInstance exposes the activity through getInstance.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.MainActivity;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.request.DownLoadMusic;
import com.evmelin.lcgg.request.RequestTaskInterface;
import com.evmelin.lcgg.request.UpdateProcessInterface;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Log;
import com.evmelin.lcgg.tools.ParseXML;
import com.evmelin.lcgg.tools.Preferences;
import com.evmelin.lcgg.tools.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity implements View.OnClickListener{

	private EditText metPhone;
	private EditText metPassword;
	private Button mbtnLogin;
	private String mPhone;
	private String mPassword;
	private Handler mHandler;
	
	
	/**
	 * Assigned in onCreate, so getInstance returns the most recently created LoginActivity, or
	 * null if none has been created yet.
	 */
	private static LoginActivity mInstance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mInstance = this;
		mHandler = new Handler();
		initView();
	}

	public static LoginActivity getInstance(){
		return mInstance;
	}
	private void initView() {
		metPhone = (EditText)findViewById(R.id.et_login_phone);
		metPassword = (EditText)findViewById(R.id.et_login_pwd);
		
		mbtnLogin = (Button)findViewById(R.id.bt_login);
		mbtnLogin.setOnClickListener(this);
		
		// The stored isShowRegister flag is copied into Common.isShowRegister. Unless it is true,
		// the register link stays hidden and gets no click listener.
		Common.isShowRegister = new Preferences(this).getPreferenceBooleanValue("isShowRegister");
		if (Common.isShowRegister) {
			findViewById(R.id.tv_register).setOnClickListener(this);
			findViewById(R.id.tv_register).setVisibility(View.VISIBLE);
		}
	}
	
	private ProgressDialog mProgressDialog;
	private String TAG = "LoginActivity";
	private void request_login() {
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…", false, false);

		// 创建一个请求队列
		RequestQueue requestQueue = Volley.newRequestQueue(this);
		String url = "";
		try {
			// the password goes in the POST body (getParams below), not in the url
			url = Common.submitLoginPath()
					+ "regnum=" + mPhone + "&acct="+URLEncoder.encode(Common.mAgentName,"utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		Log.i("LoginActivity+url：", url, true);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("LoginActivity", response, true);

						if (response != null && response.length() > 0) {
							// Ret picks the branch: "0" success, "1" unregistered user, "2" wrong
							// password, "8" account logged in with another agent, anything else
							// unknown error.
							String Ret = ParseXML.parseResponseXML(response, "Ret");
							Log.i(TAG, "submitQueryPicPath = " + Ret, true);

							if (Ret.equals("0")) {
								Preferences preferences = new Preferences(LoginActivity.this);
								
								preferences.setPreferenceStringValue("my_phone", mPhone);
								preferences.setPreferenceStringValue("my_password", mPassword);
								
								String AcctName = ParseXML.parseResponseXML(response, "AcctName");
								preferences.setPreferenceStringValue("sip_account", AcctName);
								
								String Agent_id = ParseXML.parseResponseXML(response, "Agent_id");
								// Must be set before getMusic runs, because getMusic builds its
								// download URL from Common.mAgentId.
								Common.mAgentId = Agent_id;
								preferences.setPreferenceStringValue("sip_agent", Agent_id);
								String agent_id_third = ParseXML.parseResponseXML(response, "agent_id_third");
								preferences.setPreferenceStringValue("sip_agent_third", agent_id_third);
								
								String userId = ParseXML.parseResponseXML(response, "id");
								preferences.setPreferenceStringValue("user_id", userId);
								
								Intent intent = new Intent(LoginActivity.this,MainActivity.class);
								startActivity(intent);
								// Finishing after starting MainActivity removes the login screen
								// from the back stack.
								LoginActivity.this.finish();
								
								// mHandler was created on the main thread in onCreate. This
								// Runnable runs getMusic there 1000 ms later, after this activity
								// has already been finished.
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										 getMusic();
									}
								}, 1000);
							} else if (Ret.equals("1")) {
								Toast.makeText(LoginActivity.this, "此用户未注册", Toast.LENGTH_LONG).show();
							} else if (Ret.equals("2")) {
								Toast.makeText(LoginActivity.this, "密码错误", Toast.LENGTH_LONG)
										.show();
							} else if (Ret.equals("8")) {
								Toast.makeText(LoginActivity.this, "此账号在其他代理商登录", Toast.LENGTH_LONG)
										.show();
							} else {
								Toast.makeText(LoginActivity.this, "未知错误", Toast.LENGTH_LONG)
										.show();
							}
						}
						// Runs for every Ret value and for an empty response; the error listener
						// dismisses the dialog on its own path.
						mProgressDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("LoginActivity",
								"错误 = " + error.getLocalizedMessage(), true);
						Toast.makeText(LoginActivity.this, "请求失败", Toast.LENGTH_SHORT)
								.show();
						mProgressDialog.dismiss();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("regpwd", mPassword);
				return params;
			}
		};

		requestQueue.add(stringRequest);
	}

	private void getMusic() {
		// Both callbacks are empty, so the result and the progress updates are ignored here; the
		// task is only started with execute().
		DownLoadMusic task = new DownLoadMusic(new RequestTaskInterface() {
			@Override
			public void postExecute(String result) {
			}
		}, Common.getMusic() + Common.mAgentId, new UpdateProcessInterface() {
			@Override
			public void processUpate(int percent) {
			}
		}, this);
		task.execute();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_login:
			// request_login and its response listener read mPhone and mPassword later, so both
			// must be assigned here before the request starts.
			mPhone = metPhone.getText().toString().trim();
			mPassword = metPassword.getText().toString().trim();
			
			if (!Utils.isMobileNO(mPhone)) {
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			}else if(mPassword.length()<6){
				Toast.makeText(this, "密码至少设置6位", Toast.LENGTH_SHORT).show();
			}else {
				request_login();
			}
			break;
		case R.id.tv_register:
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			break;
		}
	}
}
