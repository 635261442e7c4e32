/*
 * Shows the system notice screen and its three entry rows. On creation it lays out the page and
 * wires the back button and the rows. It then posts an XML body to the server through Volley and
 * puts the first returned item's content into a scrolling text view. A modal progress dialog is
 * shown before the request and closed on both the success path and the error path. Each entry row
 * opens ExplainDetailActivity with a different title extra, and the back button finishes the
 * activity.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统通知页面
 * 另含充值说明、资费说明和帮助中心入口
 *
 */

public class SystemActivity extends Activity implements View.OnClickListener {

	private TextView mTextView; //显示框
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_explain);
		initView();

		// request() runs after initView() because its response callback writes into mTextView,
		// which initView() looks up.
		request();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("系统通知");
		//顶部返回按钮
		((ImageView) findViewById(R.id.iv_title_left)).setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		findViewById(R.id.rlyt_chongzi).setOnClickListener(this);
		findViewById(R.id.rlyt_zifei).setOnClickListener(this);
		findViewById(R.id.rlyt_help).setOnClickListener(this);

		mTextView = (TextView) findViewById(R.id.tv_content);
		// ScrollingMovementMethod lets long notice text scroll inside the TextView itself instead
		// of needing a ScrollView.
		mTextView.setMovementMethod(new ScrollingMovementMethod());
	}

	//向服务器发送请求
	private void request() {
		// The last two arguments make the dialog indeterminate and not cancelable, so the screen
		// stays blocked until one of the two Volley callbacks dismisses it.
		mProgressDialog = ProgressDialog.show(SystemActivity.this, "提示", "系统正在处理，请稍后…", false, false);

		// Volley.newRequestQueue builds and starts a fresh queue each time request() is called.
		RequestQueue requestQueue = Volley.newRequestQueue(this);

		String url = Common.submitQueryTextPath();

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i("SystemActivity", response, true);
				//如果返回的结果有数据就设置到TextView显示
				if (response != null && response.length() > 0) {
					try {
						JSONObject mainObject = new JSONObject(response);
						final String status = mainObject.getString("status");
						// Only status "1" fills the view. Any other status leaves the text as it
						// was, and so do a missing key or a malformed body, which fall into the
						// catch; the dialog is still dismissed below in every case.
						if (status.equals("1")) {
							JSONArray array = mainObject.getJSONArray("data");
							// Only the first element of data is shown; an empty array throws here
							// and ends up in the catch.
							JSONObject object = array.getJSONObject(0);
							mTextView.setText(object.getString("content"));
						}
					} catch (Exception e) {
					}
				}
				mProgressDialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				mProgressDialog.dismiss();
			}
		}) {
			@Override
			public byte[] getBody() {
				// Overriding getBody sends a raw XML document instead of form parameters. The uid
				// and phone values are read from the static Common fields at the moment Volley
				// asks for the body.
				String paramString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
						"<data>" +
						"<type>systeminfo</type>" +
						"<uid>" + Common.mInfoId + "</uid>" +
						"<phone>" + Common.myPhone + "</phone>" +
						"</data>";
				byte[] b;
				try {
					b = paramString.getBytes("utf-8");
				} catch (Exception e) {
					// Java always supports UTF-8, so this fallback to the platform charset only
					// satisfies the checked exception.
					b = paramString.getBytes();
				}
				return b;
			}
		};
		requestQueue.add(request);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_title_left:
				finish();
				break;
			case R.id.rlyt_chongzi:
				// All three rows open the same detail screen, and the title extra is the only
				// thing that distinguishes them.
				Intent mIntent = new Intent(SystemActivity.this, ExplainDetailActivity.class);
				mIntent.putExtra("title", "充值说明");
				startActivity(mIntent);
				break;
			case R.id.rlyt_zifei:
				Intent zfIntent = new Intent(SystemActivity.this, ExplainDetailActivity.class);
				zfIntent.putExtra("title", "资费说明");
				startActivity(zfIntent);
				break;
			case R.id.rlyt_help:
				Intent hlpIntent = new Intent(SystemActivity.this, ExplainDetailActivity.class);
				hlpIntent.putExtra("title", "帮助中心");
				startActivity(hlpIntent);
				break;
		}
	}

}
