/*
 * Shows the agreement screen from a layout looked up by name at run time; its one control is a
 * back button, whose throttled click hands control to backPressHandler.onDone() so the host can
 * leave this screen.
 */
package com.brivovex.sdk.union.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * 协议界面.
 */
public class ProtocolFragment extends BaseFragment {
    private Button backButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // hostActivity must be set first, because each resource lookup below takes its package
        // name.
        hostActivity = getActivity();
        View view = inflater.inflate(getResources().getIdentifier("iyw_fragment_protocol", "layout",
                hostActivity.getPackageName()), container, false);
        backButton = view.findViewById(getResources().getIdentifier("jh_protocol_btn_back", "id",
                hostActivity.getPackageName()));
        backButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (v.getId() == backButton.getId()) {
                    backPressHandler.onDone();
                }
            }
        });
        return view;
    }
}
