/*
 * Builds a welcome banner at construction: an inner layout with a blue button background holds
 * white text made of the current user's name and a welcome-back greeting, centered at the top with
 * a 30 dp top margin.
 */
package com.brivovex.sdk.union.ui.floatwidget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;

public class LoginSuccessWindow extends LinearLayout {
	
	private Context context;

	public LoginSuccessWindow(Context context) {
		super(context);
		this.context = context;
		buildLayout();
	}
	
	public void buildLayout() {
		// The same params go on the inner layout and, at the end, on this view, so both carry the
		// 30 dp top margin.
		LayoutParams mParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mParams.setMargins(0, dpToPx(context, 30), 0, 0);
		
		LinearLayout mLinearLayout = new LinearLayout(context);
		mLinearLayout.setLayoutParams(mParams);
		mLinearLayout.setBackgroundResource(ResourceUtil.getDrawable(context, "iyw_button_blue"));
		LayoutParams sParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sParams.setMargins(dpToPx(context, 20), dpToPx(context, 10), dpToPx(context, 20), dpToPx(context, 10));
		

		TextView textView = new TextView(context);
		// Expects a user to be logged in when the window is built.
		String signUpName = UserManager.getInstance().getCurrentUser().getUserName();
		textView.setText(signUpName + "，欢迎回来");
		textView.setLayoutParams(sParams);
		textView.setTextColor(Color.parseColor("#FFFFFF"));
		mLinearLayout.addView(textView);
		
		setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		addView(mLinearLayout);
		setLayoutParams(mParams);
	}
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncation; for example, 10 dp at density
	 * 2.75 gives 27.5 + 0.5 = 28.
	 */
	public int dpToPx(Context context, float dp) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dp *scale + 0.5f);
	}


}
