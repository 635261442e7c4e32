/*
 * Registers a new account from a phone number and password, with an optional SMS or voice code
 * check. The verify button leads through showVerifyWayDialog to request_verify. Its reply starts a
 * 60-second countdown on that button through starTimerTask, mTimer and mHandler, and its
 * Set-Cookie header is kept in localCookie. The register button validates the input, then calls
 * either resultVerify, which sends the code with that cookie and calls request_register on
 * success, or request_register directly. request_register posts the registration and maps the XML
 * Ret code to a toast. One progress dialog is opened before each chain and dismissed by whichever
 * callback ends it.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.dilog.CustomDialog;
import com.evmelin.lcgg.request.RequestTaskInterface;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Log;
import com.evmelin.lcgg.tools.ParseXML;
import com.evmelin.lcgg.tools.Preferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/** 注册界面 */
public class RegisterActivity extends Activity implements View.OnClickListener,
		RequestTaskInterface {
	private EditText metPassword;// 密码
	private EditText metPhone;// 手机号
	private Button mbtnRegister;
	private String TAG = "注册：RegisterActivity";
	private String mPhone;
	private ProgressDialog mProgressDialog;
	private EditText metVerify;
	private Button mbtnVerify;
	/**
	 * Filled from the code field on each register tap; resultVerify sends this trimmed value.
	 */
	private String mVerify = "";
	/**
	 * Session cookie from the last send-code reply, set in parseNetworkResponse. While it is null
	 * or empty, resultVerify sends the default Volley headers instead.
	 */
	private String localCookie;
	private boolean ready;
	/**
	 * Replaced in starTimerTask and set to null when a countdown ends, which is why onDestroy
	 * checks it for null before cancelling.
	 */
	public Timer mTimer = new Timer();// 定义一个计时器
	/**
	 * Seconds left in the verify countdown. It is reset to 60 in starTimerTask and lowered by one
	 * on each timer tick.
	 */
	private int count = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}

	/** 初始化视图 */
	private void initView() {
		metPhone = (EditText) findViewById(R.id.et_register_phone);
		metPassword = (EditText) findViewById(R.id.et_register_account);
		mbtnRegister = (Button) findViewById(R.id.bt_register);
		mbtnRegister.setOnClickListener(this);
		metVerify = (EditText) findViewById(R.id.et_verity);
		mbtnVerify = (Button) findViewById(R.id.bt_verity);
		mbtnVerify.setOnClickListener(this);

		((TextView) findViewById(R.id.tv_title)).setText("注册");
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		// The flag is stored in Common and decides in onClick whether registration checks the code
		// first; the code row is made visible only when it is true.
		Common.isShowSmsVerification = new Preferences(RegisterActivity.this)
				.getPreferenceBooleanValue("isShowSmsVerification");
		if (Common.isShowSmsVerification) {
			findViewById(R.id.isVerification).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a running countdown so the timer thread does not keep posting to mHandler after
		// the screen is gone.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	/** 判断短信验证码 */
	private void resultVerify() {
		// This dialog is not dismissed here on success; it stays up through request_register,
		// whose listeners dismiss it.
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",
				false, false);

		RequestQueue mQueue = Volley.newRequestQueue(this);
		// Uses mPhone as set by the register tap, so if the number was edited after the code was
		// requested, the edited number is sent.
		String url = Common.mUrl + "/PHP/sms_send.php?action=verification"
				+ "&code=" + mVerify + "&phone=" + mPhone;
		Log.i(TAG, url, true);
		JsonObjectRequest jr = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.i(TAG, response.toString(), true);
							if (response.getBoolean("status")) {
								request_register();
							} else {
								mProgressDialog.dismiss();
								Toast.makeText(RegisterActivity.this,
										response.getString("info"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mProgressDialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mProgressDialog.dismiss();
					}

				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers;
				// When a cookie is present the map holds only that cookie; otherwise the
				// superclass headers are used unchanged.
				if (localCookie != null && localCookie.length() > 0) {
					headers = new HashMap<String, String>();
					headers.put("cookie", localCookie);
					Log.i("调试", "headers----------------" + headers.keySet(), true);
				} else {
					headers = super.getHeaders();
				}

				return headers;
			}
		};
		mQueue.add(jr);
	}

	/** 请求注册 */
	private void request_register() {
		// Relies on the caller having opened mProgressDialog, since both listeners below dismiss
		// it and neither opens one.
		RequestQueue mQueue = Volley.newRequestQueue(this);
		String url = "";
		try {
			// The password goes in the POST body (getParams below), URL-encoded there, so it is
			// neither in the URL nor in server and proxy logs; the agent name is URL-encoded here.
			url = Common.submitFreeRegisterPath() + "regnum=" + mPhone
					+ "&acct="
					+ URLEncoder.encode((Common.mAgentName), "utf-8")
					+ "&airpwd=net";
		} catch (Exception e1) {
		}
		Log.i("RegisterActivity", "request_register_url:" + url, true);
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						Log.i("RegisterActivity", "request_register:"
								+ response, true);
						if (response != null && response.length() > 0) {
							// Ret 0 shows success and closes the screen, 2 means the number is
							// already registered, and 3 means an agent error. Any other value, for
							// example 1, falls to the unknown-error toast.
							String Ret = ParseXML.parseResponseXML(response,
									"Ret");
							if (Ret.equals("0")) {
								Toast.makeText(RegisterActivity.this, "注册成功",
										Toast.LENGTH_LONG).show();
								RegisterActivity.this.finish();
							} else if (Ret.equals("2")) {
								Toast.makeText(RegisterActivity.this,
										"用户已经注册，请直接的登录", Toast.LENGTH_LONG)
										.show();
							} else if (Ret.equals("3")) {
								Toast.makeText(RegisterActivity.this,
										"注册失败,代理商错误", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(RegisterActivity.this,
										"注册失败,未知错误", Toast.LENGTH_LONG).show();
							}
						}
						mProgressDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("RegisterActivity",
								"错误 = " + error.getLocalizedMessage(), true);
						Toast.makeText(RegisterActivity.this, "请求失败",
								Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// Read from the field when Volley asks for the body, not stored at tap time.
				params.put("regpwd", metPassword.getText().toString().trim());
				return params;
			}
		};
		mQueue.add(postRequest);
	}

	/** 选择验证码的获取方式：短信或语音 */
	private void showVerifyWayDialog() {
		// The positive button asks for an SMS code and the negative one for a voice code. Each
		// closes the dialog before calling request_verify.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage("请选择验证方式");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("短信验证",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						request_verify(true);
					}
				});
		builder.setNegativeButton("语音验证",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						request_verify(false);
					}
				});
		builder.create().show();

	}

	/** 验证码 */
	private void request_verify(boolean isSms) {
		// mPhone is set here as well as in onClick, so the code request uses the number in the
		// field when the way was chosen.
		mPhone = metPhone.getText().toString().trim();

		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",
				false, false);

		RequestQueue mQueue = Volley.newRequestQueue(this);
		String url = "";
		try {
			// The two URLs differ only in the action: send for SMS and send_m for voice.
			if (isSms) {
				url = Common.mUrl + "PHP/sms_send.php?action=send&phone="
						+ mPhone + "&agent_name="
						+ URLEncoder.encode(Common.mAgentName, "utf-8");
			} else {
				url = Common.mUrl + "PHP/sms_send.php?action=send_m&phone="
						+ mPhone + "&agent_name="
						+ URLEncoder.encode(Common.mAgentName, "utf-8");
			}
		} catch (UnsupportedEncodingException e1) {
		}
		Log.i("RegisterActivity", url, true);
		JsonObjectRequest jr = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.i("RegisterActivity    ==== ", response.toString(),
								true);
						try {
							if (response.getBoolean("status")) {
								// The countdown starts only when status is true, but the server's
								// info text is shown either way.
								starTimerTask();
							}
							mProgressDialog.dismiss();
							Toast.makeText(RegisterActivity.this,
									response.getString("info"),
									Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
							mProgressDialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("RegisterActivity",
								"错误 = " + error.getLocalizedMessage(), true);
						Toast.makeText(RegisterActivity.this, "请求失败",
								Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}

				}) {
			// 保存会话 cookie，供校验验证码的请求使用
			@Override
			protected Response<JSONObject> parseNetworkResponse(
					NetworkResponse response) {
				// Parsing is left to the superclass; the override only copies the cookie before
				// the result reaches the listener.
				Response<JSONObject> mResponse = super
						.parseNetworkResponse(response);
				String cookie = response.headers.get("Set-Cookie");
				// Only the part before the first ';' is kept. For example, "sid=ab12; path=/"
				// becomes "sid=ab12", and "sid=ab12" stays as it is.
				if (cookie != null) {
					localCookie = cookie.split(";")[0];
				}
				Log.i("sessionid", "sessionid----------------received",
						true);
				return mResponse;
			}

		};

		mQueue.add(jr);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		case R.id.bt_register:
			mPhone = metPhone.getText().toString().trim();
			mVerify = metVerify.getText().toString().trim();
			// A number shorter than 11 characters, for example a 10-digit one, is rejected before
			// the password is checked. The password needs at least 6 characters after trimming.
			if (mPhone.length() < 11) {
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			} else if (metPassword.getText().toString().trim().length() < 6) {
				Toast.makeText(this, "密码至少设置6位", Toast.LENGTH_SHORT).show();
			} else if (Common.isShowSmsVerification) {
				resultVerify();
			} else {
				// Without the code check the dialog is opened here, because request_register only
				// dismisses it.
				mProgressDialog = ProgressDialog.show(this, "提示",
						"系统正在处理，请稍后…", false, false);
				request_register();
			}
			break;
		case R.id.bt_verity:
			if (metPhone.getText().toString().trim().length() < 11) {
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			} else {
				showVerifyWayDialog();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Created as a field while the activity is built on the main thread, so its messages run on
	 * the UI thread and can change mbtnVerify, which the timer thread must not touch.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 updates the label each second. Message 2 ends the countdown: it cancels
			// and drops the timer and restores the button's colour and enabled state.
			case 1:
				mbtnVerify.setText("剩" + count + "s");
				break;
			case 2:
				mTimer.cancel();
				mTimer = null;
				mbtnVerify.setText("获取验证码");
				mbtnVerify.setBackgroundColor(Color.parseColor("#08B5C8"));
				mbtnVerify.setEnabled(true);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/** 开始倒计时 */
	public void starTimerTask() {
		// Disabling the button blocks another send while counting. Any earlier timer is cancelled
		// and replaced, so an earlier countdown stops ticking.
		count = 60;
		mbtnVerify.setEnabled(false);
		mbtnVerify.setBackgroundColor(Color.parseColor("#e3e3e3"));
		try {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			mTimer = new Timer();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		// The first tick comes after 1000 ms and later ticks follow every 1000 ms. The first tick
		// makes count 59 and shows 剩59s; the sixtieth brings count to 0 and sends message 2, about
		// 60 seconds after the start.
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				count--;
				if (count > 0) {
					mHandler.sendEmptyMessage(1);
				} else {
					mHandler.sendEmptyMessage(2);
				}
			}
		}, 1000, 1000);

	}

	@Override
	public void postExecute(String paramString) {
		Log.i("RegisterActivity    ==== paramString ", paramString, true);
	}

}
