/*
 * Shows one text document, chosen by the "title" extra, fetched with an XML POST and placed in a
 * scrollable text view. onCreate maps the title to mType, which getBody reads when Volley builds
 * the request. A blocking progress dialog stays up until either the response callback or the error
 * callback dismisses it.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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

import org.json.JSONObject;

/**
 * 说明详情：extra "title" 为 充值说明、资费说明 或 帮助中心
 */
public class ExplainDetailActivity extends Activity implements View.OnClickListener {

	private TextView mTextView;
	private String mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explain_detail);

		String title = getIntent().getStringExtra("title");
		((TextView) findViewById(R.id.tv_title)).setText(title);
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		mTextView = (TextView) findViewById(R.id.tv_content);
		// Lets long content scroll inside the TextView itself.
		mTextView.setMovementMethod(new ScrollingMovementMethod());

		// Example: "资费说明" maps to fee_explain; any other title except 充值说明, null included, maps to
		// help_center.
		if ("充值说明".equals(title)) {
			mType = "recharge_explain";
		} else if ("资费说明".equals(title)) {
			mType = "fee_explain";
		} else {
			mType = "help_center";
		}

		request();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		}
	}

	private ProgressDialog mProgressDialog;
	private void request() {
		// Not cancelable, so the screen waits for a response or an error.
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…", false,
				false);

		RequestQueue requestQueue = Volley.newRequestQueue(this);
		String url = Common.submitQueryTextPath();

		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("ExplainDetailActivity", response, true);

						if (response != null && response.length() > 0) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								// Only status "1" fills the text, and only from the first element
								// of the data array.
								if (jsonObject.getString("status").equals("1")) {
									JSONObject data = jsonObject.getJSONArray(
											"data").getJSONObject(0);
									mTextView.setText(data.getString("content"));
								}
							} catch (Exception e) {
							}
						}

						// Dismissed after every response, including empty or unparsable ones.
						mProgressDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mProgressDialog.dismiss();
					}
				}) {
			@Override
			public byte[] getBody() {
				// The body carries mType together with the user's id and phone from Common; e.g.
				// the recharge title sends <type>recharge_explain</type>.
				String str = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>" + mType
						+ "</type><uid>" + Common.mInfoId + "</uid><phone>" + Common.myPhone
						+ "</phone></data>";
				byte[] body = null;
				try {
					// Encodes as UTF-8 so the server receives the bytes the XML header declares,
					// and falls back to the platform default charset if the named encoding throws.
					body = str.getBytes("utf-8");
				} catch (Exception e) {
					body = str.getBytes();
				}
				return body;
			}
		};

		requestQueue.add(stringRequest);
	}
}
