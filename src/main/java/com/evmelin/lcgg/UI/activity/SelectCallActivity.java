/*
 * Offers two ways to call the number in Common.mCallPhone, labelled with Common.mCallName when
 * that is non-empty. The free-call button hands the number to SipCallHelp.placeCallWithOption. The
 * other call button opens CallingActivity and closes this screen, while cancel, or a touch that no
 * view takes, just closes it.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.clickinterface.NoDoubleClickListener;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.SipCallHelp;

/**
 * 拨号选择
 * */
public class SelectCallActivity extends Activity implements View.OnClickListener {
	private Button mbtCallFree;
	private Button mbtCallNor;
	private Button mbtnCancel;
	private TextView mtvDisplayName; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_select);

		mbtCallFree = (Button) findViewById(R.id.bt_call_1);
		mbtCallNor = (Button) findViewById(R.id.bt_call_2);
		mbtnCancel = (Button) findViewById(R.id.bt_cancel);
		mbtCallNor.setOnClickListener(this);
		mbtnCancel.setOnClickListener(this);

		mtvDisplayName = (TextView) findViewById(R.id.tv_diaplay_name);
		if (Common.mCallName != null && Common.mCallName.length() > 0) {
			mtvDisplayName.setText(Common.mCallName);
		} else {
			mtvDisplayName.setText(Common.mCallPhone);
		}

		// The free-call button uses NoDoubleClickListener instead of the shared onClick, so
		// onClick has no case for it, and this screen stays open after the call is placed.
		mbtCallFree.setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				SipCallHelp.placeCallWithOption(null, SelectCallActivity.this,
						Common.mCallPhone);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.bt_call_2:
			intent = new Intent(SelectCallActivity.this, CallingActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fling_in_right2left,
					R.anim.fling_out_left2right);
			finish();
			break;
		case R.id.bt_cancel:
			finish();
			break;
		}
	}
}
