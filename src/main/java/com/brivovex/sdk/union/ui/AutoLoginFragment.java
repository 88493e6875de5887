/*
 * Shows a signing-in screen for a stored user name and completes the auto login through its
 * button. A click marks autoLoginDone, calls the host's onBackPressed and tells LoginFragment to
 * skip its own auto login. The click can come from the user, from onCreateView when
 * autoLoginRequested is set, or from performAutoLogin. The button, the name and both flags are
 * static, so they are shared by every instance and outlive it. setUserName must run before the
 * view is created for the name to show.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class AutoLoginFragment extends BaseFragment   {

    private static Button autoLoginButton;
	private TextView messageView;
	private static String loginUserName;
    private static boolean autoLoginDone = false;

    public static boolean autoLoginRequested = false;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutID = getResources().getIdentifier("yw_fragment_auto_login","layout", hostActivity.getPackageName());
        View rootView = inflater.inflate(layoutID, container, false);
        int btnId;

		btnId = getResources().getIdentifier("yw_auto_login_btn_as","id",hostActivity.getPackageName());
        // Kept static so performAutoLogin can reach it. It stays null until the first
        // onCreateView, so calling performAutoLogin before then throws NullPointerException.
        autoLoginButton = rootView.findViewById(btnId);

		btnId = getResources().getIdentifier("yw_auto_login_text","id",hostActivity.getPackageName());
		messageView = rootView.findViewById(btnId);

        autoLoginButton.setOnClickListener(buttonClickListener);
        // Reset before any performClick below, so an immediate auto-login stays marked as done.
        autoLoginDone = false;

        if(AutoLoginFragment.autoLoginRequested) {
            // Cleared before the click so each request is used once and a later view does not
            // click again.
            AutoLoginFragment.autoLoginRequested = false;
            autoLoginButton.performClick();
        }
		messageView.setText("正在登录\n"+loginUserName);
        return rootView;
    }

    public AutoLoginFragment() {

    }

	@SuppressLint("NewApi")
	public static void performAutoLogin() {
		autoLoginButton.performClick();
	}

	public static void setUserName(String name) {
		loginUserName = name;
	}

    private ThrottledClickListener buttonClickListener = new ThrottledClickListener() {
		@Override
		public void onSingleClick(View v){
			int id = v.getId();
			if(id == autoLoginButton.getId()) {
                // Set before onBackPressed so any isAutoLoginDone check made during that call
                // already sees true.
                autoLoginDone = true;
				hostActivity.onBackPressed();
                LoginFragment.setSkipAutoLogin(true);
			}
		}
    };

    public static Boolean isAutoLoginDone() {
        return autoLoginDone;
    }

    public static void setAutoLoginDone(Boolean autoLoginDone) {
        AutoLoginFragment.autoLoginDone = autoLoginDone;
    }
}
