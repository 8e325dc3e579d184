package com.belmevio.iom700ns.fragment;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores a repeated tap within a short interval, so a double tap does not
 * open a screen or popup twice.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
	private static final long MIN_CLICK_INTERVAL = 600;
	private long mLastClickTime = 0;

	public abstract void onSingleClick(View v);

	@Override
	public final void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		if(mLastClickTime != 0 && now - mLastClickTime < MIN_CLICK_INTERVAL) {
			return;
		}
		mLastClickTime = now;
		onSingleClick(v);
	}
}
