/*
 * Shows the cooperation-join page. Its text body is fetched from the server when the screen opens,
 * and three rows open ExplainDetailActivity. request shows a non-cancelable progress dialog and
 * posts an XML query of type cooperation_join. If the JSON reply has status "1", the first data
 * entry's content is put into the scrollable text view. Both callbacks dismiss the dialog.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 合作加盟
 * 
 */
public class CooperationActivity extends Activity implements OnClickListener {
	private TextView mTextView;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explain);
		initView();
		request();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("合作加盟");
		ImageView title_left = (ImageView) findViewById(R.id.iv_title_left);
		title_left.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		findViewById(R.id.rlyt_chongzi).setOnClickListener(this);
		findViewById(R.id.rlyt_zifei).setOnClickListener(this);
		findViewById(R.id.rlyt_help).setOnClickListener(this);
		mTextView = (TextView) findViewById(R.id.tv_content);
		// Lets the text view scroll long server content within its own bounds.
		mTextView.setMovementMethod(new ScrollingMovementMethod());
	}

	/**
	 * Sends Common.mInfoId as uid and Common.myPhone as phone. The reply is JSON even though the
	 * request body is XML.
	 */
	private void request() {
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",
				false, false);
		RequestQueue mRequestQueue = Volley.newRequestQueue(this);
		String url = Common.submitQueryTextPath();
		StringRequest stringRequest = new StringRequest(Method.POST, url,
				new Listener<String>() {
					@Override
					public void onResponse(String response) { 
						Log.i("CooperationActivity", response, true);
						if (response != null && response.length() > 0) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								// Any other status leaves the layout's default text in place.
								String status = jsonObject.getString("status");
								if (status.equals("1")) {
									JSONArray jsonArray = jsonObject
											.getJSONArray("data");
									JSONObject obJsonObject = jsonArray
											.getJSONObject(0);
									String content = obJsonObject
											.getString("content");
									mTextView.setText(content);
								}
							} catch (Exception e) {

							}
						}
						// Runs for empty and non-empty replies alike, which the non-cancelable
						// dialog needs.
						mProgressDialog.dismiss();
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mProgressDialog.dismiss();
					}
				}) {
			@Override
			public byte[] getBody() {
				String param = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<data>" + "<type>cooperation_join"
						+ "</type>" + "<uid>" + Common.mInfoId + "</uid>"
						+ "<phone>" + Common.myPhone + "</phone>" + "</data>";
				byte[] data;
				try {
					data = param.getBytes("utf-8");
				} catch (Exception e) {
					// Falls back to the platform default charset if UTF-8 encoding throws.
					data = param.getBytes();

				}
				return data;
			}
		};
		mRequestQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		// The three rows open the same detail screen and differ only in the "title" extra they
		// pass.
		case R.id.rlyt_chongzi:
			Intent intent=new Intent(CooperationActivity.this,ExplainDetailActivity.class);
			intent.putExtra("title", "充值说明");
			startActivity(intent);
			break;
		case R.id.rlyt_zifei:
			Intent intent1=new Intent(CooperationActivity.this,ExplainDetailActivity.class);
			intent1.putExtra("title", "资费说明");
			startActivity(intent1);
			break;
		case R.id.rlyt_help:
			Intent intent2=new Intent(CooperationActivity.this,ExplainDetailActivity.class);
			intent2.putExtra("title", "帮助中心");
			startActivity(intent2);
			break;
		default:
			break;
		}

	}

}
