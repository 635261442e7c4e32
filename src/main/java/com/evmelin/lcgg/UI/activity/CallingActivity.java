/*
 * Shows a waiting screen while the server places a call between the user's own number and a target
 * number. onCreate loads the stored phone and password into Common and may start MediaPlayService
 * for a waiting ring. It then picks the agent id and reads the target number. Next it posts the
 * call request, registers a receiver, schedules an automatic close and starts the loading
 * animations and the advert-image request. The Common fields mCallPhone, mCallName, mCallAera and
 * mShowAutoAnswer are shared statics that other code also reads. onDestroy stops the service,
 * unregisters the receiver, drops pending callbacks and resets those fields, so each screen starts
 * from a clean state.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.MyApplication;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.service.MediaPlayService;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.FileUtils;
import com.evmelin.lcgg.tools.ImageDownLoader;
import com.evmelin.lcgg.tools.ImageDownLoader.onImageLoaderListener;
import com.evmelin.lcgg.tools.Log;
import com.evmelin.lcgg.tools.ParseXML;
import com.evmelin.lcgg.tools.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallingActivity extends Activity {
	private TextView mtvAera, mtvName;
	private TextView mtvCancel;
	/**
	 * Filled from Common.mCallName and Common.mCallPhone in initView.
	 */
	private TextView tvCallName, tvCallPhone;// 拨打信息
	private ImageView mImageViewLoading1;
	private ImageView mImageViewLoading2;
	private CallingReceiver mCallingReceiver;
	private Handler mHandler;
	private FileUtils mFileUtils;
	private Preferences preferences;
	/**
	 * Agent id sent as the uid element of the advert request.
	 */
	private String agent;
	private ImageView mImageCall;
	private Preferences mPreferences;
	private String TAG = "CallingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calling3);
		
		mPreferences=new Preferences(this);
		Common.myPhone=mPreferences.getPreferenceStringValue("my_phone");
		Common.myPassword=mPreferences.getPreferenceStringValue("my_password");
		
		mFileUtils = new FileUtils();
		// The same preference is read again in onDestroy, so the ring service is stopped only if
		// the setting is still on at that point.
		if(mPreferences.getPreferenceBooleanValue("call_wait_ring")){
			Intent musicIntent = new Intent(this, MediaPlayService.class);
			startService(musicIntent);
		}
		preferences=new Preferences(this);
		String agentThird = preferences
				.getPreferenceStringValue("sip_agent_third");
		// A stored value of "0" means no third-party agent is set, so the id falls back to
		// Common.mAgentId.
		if (agentThird.equals("0")) {
			agent = Common.mAgentId;
		} else {
			agent = agentThird;
		}
		Intent intent = getIntent();
		String phone = null;
		if (intent != null) {
			phone = intent.getStringExtra("phone");
			Log.i("CallingActivity", "phone1 = " + phone, true);
			// Only the tel: URI path writes the number into Common.mCallPhone. A "phone" extra is
			// logged, but the display and request_call both read Common.mCallPhone.
			if (phone == null && intent.getData() != null) {
				phone = intent.getData().toString();
				if (phone != null) {
					phone = phone.replace("tel:", "");
					Common.mCallPhone = phone;
					Log.i("CallingActivity", "phone2 = " + phone, true);
				}
			}
		}
		// Only warns. The screen and the call request still go ahead with an empty caller.
		if (Common.myPhone == null || Common.myPhone.equals("")) {
			Toast.makeText(this, "请先登陆", Toast.LENGTH_LONG).show();
		}
		initView();

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(MyApplication.IN_COMING_CALLING_ACTION);
		mCallingReceiver = new CallingReceiver();
		// Unregistered in onDestroy. The receiver closes this screen when an incoming-call
		// broadcast arrives.
		this.registerReceiver(mCallingReceiver, myIntentFilter);
		// Runs after the number is resolved because the request URL is built from
		// Common.mCallPhone.
		request_call();
		mHandler = new Handler();
		// The screen closes itself after 20000 ms (20 s). onDestroy removes this runnable so it
		// cannot fire after an earlier close.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, 20000);
		startLoadingAnimation();
		request_advert();
	}
	/**
	 * Posts an XML query for the dial-waiting picture. When the JSON status is 1, it loads the
	 * first entry's img path into mImageCall. Any other status sets the default call_bj
	 * background. Network errors are ignored, so the layout's own background stays.
	 */
	private void request_advert() {
		RequestQueue requestQueue = Volley.newRequestQueue(this);
		// A new queue is created on every call. Clearing its cache makes the query go to the
		// network.
		requestQueue.getCache().clear();
		String url = Common.submitQueryPicPath();
		Log.i(TAG, "submitQueryPicPath = " + url, true);
		JsonObjectRequest request = new JsonObjectRequest(Method.POST, url, null,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						Log.i(TAG, "onResponse:" + jsonObject.toString(), true);
						try {
							if (jsonObject != null && jsonObject.getInt("status") == 1) {
								JSONArray jsonArray = jsonObject
										.getJSONArray("data");
								Log.i(TAG, "img = " + jsonArray.toString(), true);
								String path = jsonArray.getJSONObject(0).getString("img");
								ImageDownLoader im = new ImageDownLoader(
										CallingActivity.this);
								// downloadImage can return a bitmap at once, which is applied
								// below, or deliver it later through the listener. Both paths set
								// the same background.
								Bitmap bitmap =im.downloadImage(Common.getDialImageDirPath(), path,
										new onImageLoaderListener() {
											@Override
											public void onImageLoader(
													Bitmap bitmap,
													String url) {
												Drawable drawable = new BitmapDrawable(
														getApplicationContext().getResources(), bitmap);
												mImageCall.setBackgroundDrawable(drawable);
											}
										});
								if(bitmap!=null){
									Drawable drawable = new BitmapDrawable(
											getApplicationContext().getResources(),
											bitmap);
									mImageCall.setBackgroundDrawable(drawable);
								}
							} else {
								mImageCall.setBackgroundResource(R.drawable.call_bj);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {
			@Override
			public byte[] getBody() {
				String param = "";
				
				// Values are joined into the XML as is, with no escaping.
				param = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<data>" + "<type>dial_waiting_pic"
				+ "</type>" + "<uid>" + agent + "</uid>" + "<phone>"
				+ Common.myPhone + "</phone>" + "</data>";
				
				Log.i(TAG, "submitQueryPicPath = " + param, true);
				
				byte[] data;
				try {
					// UTF-8 is requested explicitly. If that throws, the platform default charset
					// is used.
					data = param.getBytes("utf-8");
				} catch (Exception e) {
					data = param.getBytes();

				}
				return data;
			}
		};
		requestQueue.add(request);
	}
	/**
	 * Reads a cached JSON array of adverts from a text file and shows one of them. Any failure,
	 * including a missing file or bad JSON, is swallowed and the background is left unchanged.
	 */
	private void displayImage() {
		try {
			String dialConfigMessage = mFileUtils.readTxt(
					Common.getDialImageDirPath(), Common.mCallWaitTxtFileName);
			if (dialConfigMessage != null) {
				Log.i("CallingActivity", "拨打页面广告信息 = " + dialConfigMessage, true);
				JSONArray jsonArray = new JSONArray(dialConfigMessage);
				// The index is a random digit 0 to 9 folded into the array. For example, length 3
				// and random 0.72 give 7 % 3 = 1. An empty array makes the modulo throw, and the
				// catch below absorbs it.
				int index = (int) (Math.random() * 10) % jsonArray.length();
				String url = jsonArray.getJSONObject(index).getString("img");
				Log.i("CallingActivity", "拨打页面广告url = " + url, true);
				ImageDownLoader im = new ImageDownLoader(CallingActivity.this);
				Bitmap bitmap = im.downloadImage(
						Common.getDialImageDirPath(), url,
						new onImageLoaderListener() {
							@Override
							public void onImageLoader(Bitmap bitmap, String url) {
								Drawable drawable = new BitmapDrawable(
										getApplicationContext().getResources(),
										bitmap);
								mImageCall.setBackgroundDrawable(drawable);
							}
						});
				if (bitmap != null) {
					Drawable drawable = new BitmapDrawable(
							getApplicationContext().getResources(), bitmap);
					mImageCall.setBackgroundDrawable(drawable);
				}

			}
		} catch (Exception e) {
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mPreferences.getPreferenceBooleanValue("call_wait_ring")){
			Intent musicIntent = new Intent(this, MediaPlayService.class);
			stopService(musicIntent);
		}
		unregisterReceiver(mCallingReceiver);
		mHandler.removeCallbacksAndMessages(null);
		// Resets the shared call fields so the next screen does not show this call's name, number
		// or auto-answer flag.
		Common.mShowAutoAnswer = false;
		Common.mCallName = "";
		Common.mCallPhone = "";
		Common.mCallAera = "";
	}

	private void initView() {
		tvCallPhone = (TextView) findViewById(R.id.tv_call_phone);
		tvCallName = (TextView) findViewById(R.id.tv_call_name);
		mtvAera = (TextView) findViewById(R.id.tv_cancel);
		mtvCancel = (TextView) findViewById(R.id.tv_cancel);
		mImageViewLoading1 = (ImageView) findViewById(R.id.iv_loading1);
		mImageViewLoading2 = (ImageView) findViewById(R.id.iv_loading2);
		mImageCall=(ImageView) findViewById(R.id.iv_call_img);
		// Both branches set the same texts, so an empty name gives a blank name line.
		if (Common.mCallName != null && Common.mCallName.length() != 0) {
			tvCallPhone.setText(Common.mCallPhone);
			tvCallName.setText(Common.mCallName);
		} else {
			tvCallPhone.setText(Common.mCallPhone);
			tvCallName.setText(Common.mCallName);
		}
		if(Common.mCallAera !=null){
		}
		Log.i("CallingActivity", "Common.mCallPhone = " + Common.mCallPhone, true);
		// Cancel only closes the screen; it sends nothing to the server.
		mtvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
	}

	private class CallingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("CallingActivity", "action = " + intent.getAction(), true);
			// The filter registers only this action, so every delivered broadcast closes the
			// screen.
			if (intent.getAction().equals(MyApplication.IN_COMING_CALLING_ACTION)) {
				finish();
			}

		}

	}

	private void startLoadingAnimation() {
		Animation loading_anim1 = AnimationUtils.loadAnimation(this,
				R.anim.roate_loading_call1);
		Animation loading_anim2 = AnimationUtils.loadAnimation(this,
				R.anim.roate_loading_call2);
		mImageViewLoading1.startAnimation(loading_anim1);
		mImageViewLoading2.startAnimation(loading_anim2);
	}

	/**
	 * Sends caller and called numbers as URL query parameters. A non-empty reply is parsed for the
	 * XML Ret element, and "0" means the call was accepted. An empty reply shows a failure toast
	 * without logging. A transport error shows a network toast.
	 */
	private void request_call() {
		RequestQueue requestQueue = Volley.newRequestQueue(this);
		String url = Common.submitCallPath() + "caller=" + Common.myPhone + "&"
				+ "called=" + Common.mCallPhone;
		Log.i(TAG + "url:", url, true);
		StringRequest stringRequest = new StringRequest(Method.POST, url,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {

						Log.i("CallingActivity", "s = " + response, true);
						if (response != null && response.length() > 0) {
							String ret = ParseXML.parseResponseXML(response,
									"Ret");
							if (ret.equals("0")) {
								Toast.makeText(CallingActivity.this, "呼叫成功，请稍后",
										Toast.LENGTH_SHORT).show();
								// Set only on success. It is cleared again in onDestroy.
								Common.mShowAutoAnswer = true;
							} else {
								Toast.makeText(CallingActivity.this, "呼叫失败，请重试",
										Toast.LENGTH_SHORT).show();
							}
							// Runs for every non-empty reply, so a rejected call is also logged.
							insertCallLog();
						} else {
							Toast.makeText(CallingActivity.this, "呼叫失败，请重试",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(CallingActivity.this, "请求失败，请检查网络",
								Toast.LENGTH_SHORT).show();
					}
				});
		requestQueue.add(stringRequest);
	}

	/**
	 * Adds an outgoing entry for Common.mCallPhone with zero duration, marked new. The cached name
	 * is added only when one is known. Any exception, such as a permission denial, is printed and
	 * the insert is skipped.
	 */
	private void insertCallLog() {
		try {
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.NUMBER, Common.mCallPhone);
			values.put(CallLog.Calls.DATE, System.currentTimeMillis());
			values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
			values.put(CallLog.Calls.DURATION, 0);
			values.put(CallLog.Calls.NEW, 1);
			values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
			values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
			if (Common.mCallName != null && Common.mCallName.length() > 0) {
				values.put(CallLog.Calls.CACHED_NAME, Common.mCallName);
			}
			CallingActivity.this.getContentResolver().insert(
					CallLog.Calls.CONTENT_URI, values);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}



}
