/*
 * Forwards a click to onSingleClick only when more than 2000 ms have passed since the last
 * forwarded click on this listener; other clicks are dropped.
 */
package com.brivovex.sdk.union.ui;

import android.view.View;

import java.util.Calendar;

public abstract class ThrottledClickListener implements View.OnClickListener {
	private long lastClickTime = 0;

	@Override
	public void onClick(View v) {
		long currentTime = Calendar.getInstance().getTimeInMillis();
		if (currentTime - lastClickTime > 2000) {
			lastClickTime = currentTime;
			onSingleClick(v);
		}
	}

	public abstract void onSingleClick(View v);

}
