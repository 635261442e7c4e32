/*
 * Shows the recharge choice screen. The back icon closes it, the row shows Common.myPhone, and a
 * tap on that row opens PayCardActivity with a right-to-left slide.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.tools.Common;

/** 充值选择界面 */
public class RechargeActivity extends Activity implements View.OnClickListener {
	private TextView tv_rctype;
	/**
	 * Held so the Intent in onClick can name this activity as its source.
	 */
	private Context context;
	private RelativeLayout mlySelf;// 自有号码充值


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_way);
		context = RechargeActivity.this;
		initUI();
	}

	private void initUI() {
		mlySelf = (RelativeLayout) findViewById(R.id.rlyt_self);
		tv_rctype = (TextView) findViewById(R.id.tv_rctype);
		((TextView) findViewById(R.id.tv_title)).setText("充值");
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);
		tv_rctype.setText(Common.myPhone);

		mlySelf.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		case R.id.rlyt_self:// 自有号码充值
			intent = new Intent();
			intent.setClass(context, PayCardActivity.class);
			startActivity(intent);
			// Called right after startActivity so the slide replaces the default transition for
			// this launch. This screen is not finished, so it stays beneath PayCardActivity.
			overridePendingTransition(R.anim.fling_in_right2left,
					R.anim.fling_out_left2right);
			break;
		}
	}
}
