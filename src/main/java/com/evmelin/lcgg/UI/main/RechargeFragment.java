/*
 * A recharge tab that shows the current phone number in its account field and opens the
 * card-payment screen with a slide-in animation when the self-recharge row is tapped.
 */
package com.evmelin.lcgg.UI.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.activity.PayCardActivity;
import com.evmelin.lcgg.tools.Common;

public class RechargeFragment extends Fragment implements android.view.View.OnClickListener
{
	private TextView mtvAccount,mTitle;
	private RelativeLayout mlySelf;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Inflated with a null parent, so the layout's root layout params are not applied against
		// the container.
		return inflater.inflate(R.layout.activity_recharge_way, null);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		initView();
	}
	
	/**
	 * The account, row and title views are looked up through the hosting activity's findViewById,
	 * not through the fragment's own inflated view.
	 */
	private void initView()
	{
		mtvAccount = (TextView)getActivity().findViewById(R.id.tv_account);
		// Shows whatever number is held in Common.myPhone when the view is created; it is not
		// refreshed later.
		mtvAccount.setText(Common.myPhone);
		mlySelf = (RelativeLayout)getActivity().findViewById(R.id.rlyt_self);
		mlySelf.setOnClickListener(this);
		
		mTitle = (TextView)getActivity().findViewById(R.id.tv_title);
		mTitle.setText("充值");
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.rlyt_self:
			
			Intent intent = new Intent();
			intent.setClass(getActivity(), PayCardActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.fling_in_right2left,R.anim.fling_out_left2right);
			
		
		break;
		
		
		}
	}
}
