/*
 * Shows a system message passed in the SYS_MSG extra. One button opens MainActivity and closes
 * this screen; the other just closes it.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmelin.lcgg.MainActivity;
import com.evmelin.lcgg.R;

public class SysMsgInterstitial extends Activity {
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sysmsg_tip);

        Button notifyBtn = (Button) findViewById(R.id.notify_app);
        notifyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchToApp();
			}
		});
        
        Button notifyBtnClose = (Button) findViewById(R.id.notify_cancel);
        notifyBtnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        TextView tv = (TextView) findViewById(R.id.tv_sys_msg);
        // The message text comes only from the SYS_MSG extra of the launching intent.
        tv.setText(getIntent().getStringExtra("SYS_MSG").toString());
	}

	/**
	 * Opens the main screen
	 */
	void switchToApp() {
		// finish after startActivity removes this screen from the back stack, so going back from
		// the main screen does not return to the message.
		final Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}	
}
