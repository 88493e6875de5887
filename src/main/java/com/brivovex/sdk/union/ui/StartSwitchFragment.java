/*
 * Offers a choice between continuing and switching account, and both choices finish the host
 * activity. The flag passed to ActivityContainer.setNotifyOnDestroy is set before finish, so it is
 * already in place when the activity is destroyed: false for continue, true for switch.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.UserManager;

public class StartSwitchFragment extends BaseFragment  {
    private Button continueButton;
    private Button switchButton;

    private ThrottledClickListener clickListener = new ThrottledClickListener() {
        @Override
        public void onSingleClick(View v) {
            int viewId = v.getId();
            if (viewId == continueButton.getId()) {
            	ActivityContainer.setNotifyOnDestroy(false);
                hostActivity.finish();
            } else if (viewId == switchButton.getId()) {
            	
            	// Switching first closes the floating widget and clears the current user's access
            	// token; with no current user only the widget is closed.
            	UnionSDK.getInstance().onCloseFloatWidget();
            	
            	if (UserManager.getInstance().getCurrentUser() != null)
            		UserManager.getInstance().getCurrentUser().setAccessToken(null);            	
            	
            	ActivityContainer.setNotifyOnDestroy(true);
            	hostActivity.finish();
            }
            
        }
    };

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getResources().getIdentifier("iyw_fragment_start_switch", "layout", hostActivity.getPackageName()), container, false);
        continueButton = view.findViewById(getResources().getIdentifier("jh_start_switch_btn_continue", "id", hostActivity.getPackageName()));
        switchButton = view.findViewById(getResources().getIdentifier("jh_start_switch_btn_switch", "id", hostActivity.getPackageName()));

        continueButton.setOnClickListener(clickListener);
        switchButton.setOnClickListener(clickListener);

        return view;
    }
}
