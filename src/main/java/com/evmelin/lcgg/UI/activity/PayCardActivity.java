/*
 * Lets the user top up the stored phone number with a card number and card password. onCreate
 * builds the views through initView, which fills the phone field from Common.myPhone and locks it.
 * A tap on the charge button makes onClick read and check the three fields and store them in
 * fields, then call request_charge, which posts them to the recharge path with Volley. The
 * response listener reads the Ret tag from the XML reply, saves a changed agent id to preferences
 * on success and shows a toast. Both listeners close the progress dialog opened before the
 * request.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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
import com.evmelin.lcgg.tools.Preferences;

public class PayCardActivity extends Activity implements View.OnClickListener {
	private String TAG = "PayCardActivity_";
	private EditText metCardno;
	private EditText metCardpwd;
	private EditText metPhoneNum;
	/**
	 * Opened in request_charge and dismissed by whichever Volley listener runs, so it stays up for
	 * the whole request and cannot be cancelled by the user.
	 */
	private ProgressDialog mProgressDialog;

	/** 充值号码 */
	private String mPhoneNum;

	/** 充值的卡号 */
	private String mCardno;

	/** 充值的卡密 */
	private String mCardpwd;

	private Preferences preferences;
	private TextView tvPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_card);
		preferences = new Preferences(PayCardActivity.this);
		initView();

	}

	/** 初始化视图 */
	private void initView() {
		// Each input is an inner view with id et_clear inside its own container, so the three
		// fields share one inner id and are told apart only by the container looked up first.
		metCardpwd = (EditText) (findViewById(R.id.et_cardpwd))
				.findViewById(R.id.et_clear);
		metCardno = (EditText) (findViewById(R.id.et_cardnum))
				.findViewById(R.id.et_clear);
		metPhoneNum = (EditText) (findViewById(R.id.et_phonenum))
				.findViewById(R.id.et_clear);
		metPhoneNum.setText(Common.myPhone);
		// The number is shown but not editable, so the charge goes to the number from
		// Common.myPhone; if that is empty, onClick stops with a prompt.
		metPhoneNum.setEnabled(false);
		findViewById(R.id.bt_onlinecharge).setOnClickListener(this);
		findViewById(R.id.bt_charge).setOnClickListener(this);

		((TextView) findViewById(R.id.tv_title)).setText("充值");
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

	}

	/** 请求充值 */
	private void request_charge() {
		mProgressDialog = ProgressDialog.show(PayCardActivity.this, "提示",
				"系统正在处理，请稍后…", false, false);
		RequestQueue mQueue = Volley.newRequestQueue(this);
		// The card type and amount are fixed in the query as cardtype=3 and money=5; only the
		// phone, card number, card password and agent id vary.
		String str = Common.submitRechargPath() + "regnum=" + mPhoneNum
				+ "&cardno=" + mCardno + "&addpwd=" + mCardpwd
				+ "&cardtype=3&money=5&agent=" + Common.mAgentId;
		// The logged copy of the URL has the card password replaced by ***, which keeps that value
		// out of the log.
		Log.i(TAG + "_url", str.replace("&addpwd=" + mCardpwd, "&addpwd=***"), true);
		StringRequest postRequest = new StringRequest(Request.Method.POST,
				str, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG + "request", response, true);
						// A null or empty reply shows no toast at all, but the dialog is still
						// dismissed below.
						if (response != null && response.length() > 0) {
							if (ParseXML.parseResponseXML(response, "Ret")
									.equals("0")) {
								String agentId = ParseXML.parseResponseXML(
										response, "agentId");
								// The agent id from the reply is saved under sip_agent_third only
								// when it differs from Common.mAgentId; Common.mAgentId itself is
								// not changed here.
								if (!agentId.equals(Common.mAgentId)) {
									preferences
											.setPreferenceStringValue(
													"sip_agent_third", agentId);
								}

								Toast.makeText(PayCardActivity.this, "充值成功",
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(PayCardActivity.this,
										"充值失败,卡号或卡密不正确",
										Toast.LENGTH_LONG).show();
							}
						}
						mProgressDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(PayCardActivity.this, "请求失败,请检查网络",
								Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}
				});
		mQueue.add(postRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		case R.id.bt_charge:// 提交充值
			// The fields are checked in order: phone, card number, card password. The first empty
			// one shows its prompt and break leaves the switch, so request_charge runs only when
			// all three are non-empty after trimming.
			mPhoneNum = metPhoneNum.getText().toString().trim();
			if (mPhoneNum.length() == 0) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				break;
			}
			mCardno = metCardno.getText().toString().trim();
			if (mCardno.length() == 0) {
				Toast.makeText(this, "请输入卡号", Toast.LENGTH_SHORT).show();
				break;
			}

			mCardpwd = metCardpwd.getText().toString().trim();
			if (mCardpwd.length() == 0) {
				Toast.makeText(this, "请输入卡密", Toast.LENGTH_SHORT).show();
				break;
			}
			request_charge();
			break;
		}
	}
}
