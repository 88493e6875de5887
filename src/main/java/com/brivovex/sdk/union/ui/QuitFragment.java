/*
 * Builds the quit screen, whose views are found by resource name in the host package and share one
 * throttled click listener. Continue finishes the host activity and reports code 28 to callback.
 * Quit also closes the floating widget and reports Constants.User.QUIT_GAME. Tapping the ad image
 * opens adUrl in a viewer chosen by the system. The static adText decides whether the prompt text
 * is shown.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.common.Constants;

import org.json.JSONObject;

/**
 * 退出界面.
 */
public class QuitFragment extends BaseFragment {
    private Button continueButton;
    private Button quitButton;
    private ImageView adImage;
    private TextView promptView;
    /**
     * Static, so the value is shared by every instance and lasts between openings of this screen.
     */
    private static String adText;
    private static String adUrl;

    private ThrottledClickListener clickListener = new ThrottledClickListener() {
        @Override
        public void onSingleClick(View v) {
            int viewId = v.getId();
            if (viewId == continueButton.getId()) {
                // In both exit branches the activity is finished before the result is reported.
                hostActivity.finish();
                callback.onFinished(28, new JSONObject());
            } else if (viewId == quitButton.getId()) {
                UnionSDK.getInstance().onCloseFloatWidget();
                hostActivity.finish();
                callback.onFinished(Constants.User.QUIT_GAME, new JSONObject());
            } else if (viewId == adImage.getId()) {
                // Uri.parse throws on a null string, so this branch needs adUrl to be set whenever
                // the image can be tapped.
                Uri uri = Uri.parse(adUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                hostActivity.startActivity(intent);
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getResources().getIdentifier("iyw_fragment_quit", "layout",
                hostActivity.getPackageName()), container, false);
        continueButton = view.findViewById(getResources().getIdentifier("jh_quit_btn_continue", "id",
                hostActivity.getPackageName()));
        quitButton = view.findViewById(getResources().getIdentifier("jh_quit_btn_quit", "id",
                hostActivity.getPackageName()));
        promptView = view.findViewById(getResources().getIdentifier("yw_quit_prompt_text", "id",
                hostActivity.getPackageName()));
        adImage = view.findViewById(getResources().getIdentifier("yw_quit_ad_image", "id",
                hostActivity.getPackageName()));

        continueButton.setOnClickListener(clickListener);
        quitButton.setOnClickListener(clickListener);
        adImage.setOnClickListener(clickListener);

        // A non-empty adText hides the prompt, and an empty or null one shows it; the ad image is
        // hidden in both branches.
        if (!TextUtils.isEmpty(adText)) {
            promptView.setVisibility(View.GONE);
            adImage.setVisibility(View.GONE);
        } else {
            promptView.setVisibility(View.VISIBLE);
            adImage.setVisibility(View.GONE);
        }

        return view;
    }
}
