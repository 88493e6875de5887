/*
 * Shows the newly created account name and password, which SignUpFragment stores through
 * setAccountInfo before this screen is built, and counts down from 5 on the enter button. Either a
 * tap or the countdown reaching zero finishes the host activity and shows the bulletin; the
 * finished flag lets only the first of the two do so.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivovex.sdk.union.ui.resource.ResourceUtil;

/**
 * 注册提示.
 */
public class SignUpPromptFragment extends BaseFragment {
    private Button enterButton;
    private TextView nameView;
    private TextView passView;
    /**
     * Static, so they must be set before onCreateView, which reads them once when the view is
     * built.
     */
    private static String userName;
    private static String password;
    private boolean finished = false;
    /**
     * Seconds left: the button shows 5 at first, then 4, 3, 2, 1, and at 0 the screen closes about
     * five seconds after startCountdown first runs.
     */
    private int countdown = 5;

    private ThrottledClickListener clickListener = new ThrottledClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == enterButton.getId() && !finished) {
                finished = true;
                hostActivity.finish();
                BulletinFragment.showBulletin(hostActivity);
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getResources().getIdentifier("yw_fragment_sign_up_prompt", "layout",
                hostActivity.getPackageName()), container, false);
        enterButton = view.findViewById(getResources().getIdentifier("jh_sign_up_btn_ok", "id",
                hostActivity.getPackageName()));
        enterButton.setOnClickListener(clickListener);
        nameView = view.findViewById(ResourceUtil.getId(hostActivity, "yw_sign_up_tv_name"));
        passView = view.findViewById(ResourceUtil.getId(hostActivity, "yw_sign_up_tv_pass"));

        nameView.setText("账号：" + userName);
        passView.setText("密码：" + password);
        enterButton.setText("进入游戏 (" + countdown + ")");

        startCountdown();
        return view;
    }

    public static void setAccountInfo(String userName, String password) {
        SignUpPromptFragment.userName = userName;
        SignUpPromptFragment.password = password;
    }

    private void startCountdown() {
        // Each run posts the next one a second later on the calling thread's looper; the chain
        // stops once finished is set, whether by the countdown or by a tap.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                countdown--;
                enterButton.setText("进入游戏(" + countdown + ")");
                if (countdown <= 0 && !finished) {
                    finished = true;
                    hostActivity.finish();
                    BulletinFragment.showBulletin(hostActivity);
                } else if (!finished) {
                    startCountdown();
                }
            }
        }, 1000);
    }
}
