/*
 * A password-change form. onClick validates the old, new and confirmation fields, then
 * request_changpwd shows a non-cancelable progress dialog and posts the change. The request
 * carries the user's number and Common.mAgentId. On an XML Ret of "0", the new password is saved
 * to the "my_password" preference and to Common.myPassword, then the screen closes. Every response
 * and error path dismisses the dialog.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.evmelin.lcgg.tools.ParseXML;
import com.evmelin.lcgg.tools.Preferences;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends Activity implements OnClickListener {
	private EditText metOldpwd, metNewpwd, metSurepwd;
	/**
	 * Trimmed field values captured in onClick. getParams reads them when the request is sent.
	 */
	private String mOldpwd, mNewpwd, mSurepwd;
	private ProgressDialog mProgressDialog;
	private String TAG="ChangePasswordActivity:";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passwordset);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("修改密码");
		ImageView title_left = (ImageView) findViewById(R.id.iv_title_left);
		title_left.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);
		
		// Each password field is an EditText with id et_clear nested in its own container, so it
		// is found through that container.
		metOldpwd = (EditText) findViewById(R.id.et_opwd).findViewById(
				R.id.et_clear);
		metNewpwd = (EditText) findViewById(R.id.et_npwd).findViewById(
				R.id.et_clear);
		metSurepwd = (EditText) findViewById(R.id.et_spwd).findViewById(
				R.id.et_clear);
		findViewById(R.id.bt_set).setOnClickListener(this);
	}
	private void request_changpwd() {
		// The last two flags make the dialog indeterminate-off and non-cancelable, so only the
		// callbacks below close it.
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",
				false, false);
		RequestQueue mRequestQueue = Volley.newRequestQueue(this);
		// both passwords go in the POST body (getParams below), not in the url
		String url = Common.submitChangePasswordPath() + "regnum=" + Common.myPhone
				+ "&" + "agent=" + Common.mAgentId;
		Log.i(TAG + "url:", url, true);
		StringRequest stringRequest = new StringRequest(Method.POST, url,
				new Listener<String>() {
					@Override
					public void onResponse(String s) {
						Log.i("ChangePasswordActivity", s, true);
						// An empty reply shows no message, but the dialog is still dismissed
						// below.
						if (s != null && s.length() > 0) {
							String ret = ParseXML.parseResponseXML(s, "Ret");
							if (ret.equals("0")) {
								Preferences mPreferences = new Preferences(
										ChangePasswordActivity.this);
								mPreferences.setPreferenceStringValue(
										"my_password",
										mNewpwd);
								// Updating Common keeps the in-memory credentials in step with the
								// stored preference for the rest of the session.
								Common.myPassword = mNewpwd;
								finish();
								Toast.makeText(ChangePasswordActivity.this,
										"修改成功", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(ChangePasswordActivity.this,
										"修改失败", Toast.LENGTH_LONG).show();
							}
						}
						mProgressDialog.dismiss();
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ChangePasswordActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("oldpwd", mOldpwd);
				params.put("newpwd", mNewpwd);
				return params;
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
		case R.id.bt_set:
			mOldpwd = metOldpwd.getText().toString().trim();
			mNewpwd = metNewpwd.getText().toString().trim();
			mSurepwd = metSurepwd.getText().toString().trim();
			// Checks run in order and only the first failure is shown. Values are trimmed, so a
			// blank entry counts as empty. For example, new "12" with confirm "13" gives the
			// mismatch message. An empty confirmation against a non-empty new password also fails
			// as a mismatch.
			if (mOldpwd.length() == 0) {
				Toast.makeText(ChangePasswordActivity.this, "原密码不能为空", Toast.LENGTH_SHORT).show();
			}else if (mNewpwd.length() == 0) {
				Toast.makeText(ChangePasswordActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
			} else if (!mSurepwd.equals(mNewpwd)) {
				Toast.makeText(ChangePasswordActivity.this, "两次密码不一致", Toast.LENGTH_SHORT)
						.show();
			}else{
				request_changpwd();
			}
			break;
		default:
			break;
		}
		
	}

}
