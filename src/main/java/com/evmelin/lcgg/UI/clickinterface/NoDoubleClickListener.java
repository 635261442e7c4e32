/*
 * Wraps onClick so that onNoDoubleClick runs at most once per second, timed with elapsedRealtime
 * so that wall-clock changes don't affect it.
 */
package com.evmelin.lcgg.UI.clickinterface;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止连续点击：两次点击间隔不到一秒时，只响应第一次
 * */
public abstract class NoDoubleClickListener implements View.OnClickListener {
	private static final long MIN_CLICK_DELAY_TIME = 1000;
	private long mLastClickTime = -1;

	@Override
	public void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		// Example: clicks at 0, 600 and 1200 ms run at 0 and 1200; the one at 600 is dropped and
		// does not reset the timer.
		if (mLastClickTime < 0 || now - mLastClickTime > MIN_CLICK_DELAY_TIME) {
			mLastClickTime = now;
			onNoDoubleClick(v);
		}
	}

	public abstract void onNoDoubleClick(View v);
}
