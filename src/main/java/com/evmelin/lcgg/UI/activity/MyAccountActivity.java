/*
 * Queries the balance for Common.myPhone and shows it with a 元 suffix, or a toast on failure.
 * request_balance posts with the phone in the url and the password as a form parameter. It parses
 * the XML reply through ParseXML and dismisses its non-cancelable progress dialog in both the
 * response and the error callback.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Log;
import com.evmelin.lcgg.tools.ParseXML;

import java.util.HashMap;
import java.util.Map;

/**
 * 余额
 */
public class MyAccountActivity extends Activity implements View.OnClickListener {

	private String TAG = "余额:MyAccountActivity_";
	private TextView mtvBalance;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);

		((TextView) findViewById(R.id.tv_title)).setText("余额");
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		((TextView) findViewById(R.id.tv_phone)).setText(Common.myPhone);
		mtvBalance = (TextView) findViewById(R.id.tv_balance);

		request_balance();
	}

	private void request_balance() {
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",
				false, false);
		RequestQueue mQueue = Volley.newRequestQueue(this);
		// the password goes in the POST body (getParams below), not in the url
		String url = Common.submitQueryBalancePath() + "regnum=" + Common.myPhone;
		Log.i(TAG + "url", url, true);
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG + "request", response, true);
						// Success needs a non-empty reply whose Ret element reads "0". Anything
						// else, including an empty reply, shows the 查询失败 toast.
						if (response != null && response.length() > 0
								&& ParseXML.parseResponseXML(response, "Ret").equals("0")) {
							// The balance text is shown exactly as returned, followed by 元.
							mtvBalance.setText(ParseXML.parseResponseXML(response, "balance") + "元");
						} else {
							Toast.makeText(MyAccountActivity.this, "查询失败",
									Toast.LENGTH_SHORT).show();
						}
						mProgressDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Volley errors such as no network, a timeout or a server error get the
						// network toast instead.
						Toast.makeText(MyAccountActivity.this, "请求失败,请检查网络",
								Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley form-encodes this map as the POST body.
				Map<String, String> params = new HashMap<String, String>();
				params.put("regpwd", Common.myPassword);
				return params;
			}
		};
		mQueue.add(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		}
	}
}
