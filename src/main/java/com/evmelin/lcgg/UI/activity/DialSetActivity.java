/*
 * Shows the dialing settings screen, where four on/off options and a single choice among four call
 * ways are read from and written back to Preferences. onCreate creates the Preferences before
 * initView. initView looks up each row, marks it selected from its stored value and routes its
 * clicks to onClick. onClick inverts a stored boolean, or stores a call_way code and re-renders
 * the call-way rows through setCallWay, so the stored preference, not the view state, is what each
 * toggle reads. The auto-answer toggle also copies its new value into the static
 * Common.mIsAutoAnswer.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Preferences;

public class DialSetActivity extends Activity implements View.OnClickListener {

	private TextView mrlytAutoring;// 自动接听
	private TextView mrlytCallWaitRing;// 来电等待
	private TextView mrlytDialKeyTone;// 拨号键盘音
	private TextView mrlytDialKeyVibrate;// 按键震动

	/**
	 * These four call-way rows form a single-choice group: at most one is selected, and which one
	 * depends only on the stored call_way code.
	 */
	private TextView mrlytCallback;// 拨号方式-回拨电话
	private TextView mrlytSipCall; // 拨号方式-VOIP
	private TextView mrlytZNCall;// 拨号方式-智能
	private TextView mrlytSDCall;// 拨号方式
	
	private Preferences mPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dial_set);

		// Must exist before initView runs, because initView reads every stored setting through it.
		mPreferences = new Preferences(this);

		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("拨打设置");
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		mrlytAutoring = (TextView) findViewById(R.id.rlyt_autoring);
		mrlytAutoring.setOnClickListener(this);
		// The view's selected state carries the on/off value, so the row starts out matching the
		// stored auto_ring flag.
		if (mPreferences.getPreferenceBooleanValue("auto_ring")) {
			mrlytAutoring.setSelected(true);
		} else {
			mrlytAutoring.setSelected(false);
		}

		mrlytCallWaitRing = (TextView) findViewById(R.id.rlyt_media);
		mrlytCallWaitRing.setSelected(mPreferences
				.getPreferenceBooleanValue("call_wait_ring"));
		mrlytCallWaitRing.setOnClickListener(this);

		mrlytDialKeyTone = (TextView) findViewById(R.id.rlyt_video);
		mrlytDialKeyTone.setSelected(mPreferences
				.getPreferenceBooleanValue("dial_key_tone"));
		mrlytDialKeyTone.setOnClickListener(this);

		mrlytDialKeyVibrate = (TextView) findViewById(R.id.rlyt_viber);
		mrlytDialKeyVibrate.setSelected(mPreferences
				.getPreferenceBooleanValue("dial_key_vibrate"));
		mrlytDialKeyVibrate.setOnClickListener(this);

		mrlytCallback = (TextView) findViewById(R.id.rlyt_callback);
		mrlytCallback.setOnClickListener(this);

		mrlytSipCall = (TextView) findViewById(R.id.rlyt_sipcall);
		mrlytSipCall.setOnClickListener(this);

		mrlytZNCall = (TextView) findViewById(R.id.rlyt_zncall);
		mrlytZNCall.setOnClickListener(this);
		
		mrlytSDCall = (TextView) findViewById(R.id.rlyt_sdcall);
		mrlytSDCall.setOnClickListener(this);

		setCallWay();
	}

	/**
	 * Reads call_way, clears all four rows, then selects the row for the code: "0" callback, "1"
	 * sip, "2" zn, "3" sd. For example, "2" leaves only mrlytZNCall selected, and any other value
	 * leaves all four unselected.
	 */
	private void setCallWay() {
		String type = mPreferences.getPreferenceStringValue("call_way");

		// Clearing first is what keeps the group single-choice; without it, the previously chosen
		// row would stay selected after a switch.
		mrlytZNCall.setSelected(false);
		mrlytSipCall.setSelected(false);
		mrlytCallback.setSelected(false);
		mrlytSDCall.setSelected(false);

		if (type.equals("0")) {
			mrlytCallback.setSelected(true);
		} else if (type.equals("1")) {
			mrlytSipCall.setSelected(true);
		} else if (type.equals("2")) {
			mrlytZNCall.setSelected(true);
		} else if (type.equals("3")) {
			mrlytSDCall.setSelected(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.iv_title_left:
			finish();
			break;
		
		case R.id.rlyt_autoring://是否自动接听
			// Sets the stored flag, Common.mIsAutoAnswer and the row's selected state to the same
			// new value, the inverse of the stored one.
			if (mPreferences.getPreferenceBooleanValue("auto_ring")) {
				mPreferences.setPreferenceBooleanValue("auto_ring", false);
				Common.mIsAutoAnswer = false;
				mrlytAutoring.setSelected(false);
			} else {
				mPreferences.setPreferenceBooleanValue("auto_ring", true);
				Common.mIsAutoAnswer = true;
				mrlytAutoring.setSelected(true);
			}
			break;
		case R.id.rlyt_media:
			// The view takes the negated old value before the write, and the write re-reads the
			// same old value, so both end inverted: stored true gives an unselected row and stored
			// false. Swapping the two statements would leave the view showing the old value.
			mrlytCallWaitRing.setSelected(!mPreferences
					.getPreferenceBooleanValue("call_wait_ring"));
			mPreferences
					.setPreferenceBooleanValue(
							"call_wait_ring",
							mPreferences
									.getPreferenceBooleanValue("call_wait_ring") ? false
									: true);
			break;
		// rlyt_viber is the key-vibrate row and rlyt_video the key-tone row, matching the lookups
		// in initView.
		case R.id.rlyt_viber:
			mrlytDialKeyVibrate.setSelected(!mPreferences
					.getPreferenceBooleanValue("dial_key_vibrate"));
			mPreferences.setPreferenceBooleanValue("dial_key_vibrate",
					mPreferences.getPreferenceBooleanValue("dial_key_vibrate")?false:true);
			break;
		case R.id.rlyt_video:
			mrlytDialKeyTone.setSelected(!mPreferences
					.getPreferenceBooleanValue("dial_key_tone"));
			mPreferences.setPreferenceBooleanValue("dial_key_tone",
					mPreferences.getPreferenceBooleanValue("dial_key_tone")?false:true);
			break;
		case R.id.rlyt_callback:
			// Storing the code first lets setCallWay re-read it and move the selection to this
			// row.
			mPreferences.setPreferenceStringValue("call_way", "0");
			setCallWay();
			break;
		case R.id.rlyt_sipcall:
			mPreferences.setPreferenceStringValue("call_way", "1");
			setCallWay();
			break;
		case R.id.rlyt_zncall:
			mPreferences.setPreferenceStringValue("call_way", "2");
			setCallWay();
			break;
		case R.id.rlyt_sdcall:
			mPreferences.setPreferenceStringValue("call_way", "3");
			setCallWay();
			break;
		}
	}

}
