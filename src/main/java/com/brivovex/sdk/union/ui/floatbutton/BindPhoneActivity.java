/*
 * Lets the current user bind a phone number by requesting an SMS code and submitting it together
 * with the number. The send and get-code buttons first check that the number is non-empty and
 * exactly 11 characters; send also requires a code. Requesting a code starts a 45 second countdown
 * that disables the get-code button, and failure replies restore it early. A successful bind sets
 * the BIND_TEL_SUCCESS result and finishes. Network replies arrive through ICallback and are shown
 * as toasts, using the server "msg" when present.
 */
package com.brivovex.sdk.union.ui.floatbutton;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovex.sdk.union.account.AccountApi;
import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.ForgetPasswordFragment;
import com.brivovex.sdk.union.ui.ThrottledClickListener;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;

import org.json.JSONObject;

/**
 * Binds a phone number to the current account using an SMS code; finishes with result
 * BIND_TEL_SUCCESS when the bind succeeds.
 */
public class BindPhoneActivity extends Activity {
    private Activity activity;
    //Views
    private TextView accountText;
    private EditText phoneInput;
    private EditText codeInput;
    private Button getCodeButton;
    private Button backButton;
    private Button sendButton;
    /**
     * Created anew by each startCountDown call; stopCountDown and onDestroy cancel whichever timer
     * is current.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayout(this, "yw_activity_account_bind_phone"));
        setRequestedOrientation(SdkInfo.getInstance().getOrientation());
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wl = window.getAttributes();
        Display dm = getWindowManager().getDefaultDisplay();
        int screenWidth = dm.getWidth();
        int screenHeight = dm.getHeight();
        // Same sizing as the account screen: portrait takes two thirds of the height, any other
        // orientation two thirds of the width.
        if (SdkInfo.getInstance().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wl.height = (int) (screenHeight / 1.5);
        } else {
            wl.width = (int) (screenWidth / 1.5);
            wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        window.setAttributes(wl);
        activity = this;
        // The views must be looked up before showAccount and bindListeners use them.
        initViews();
        showAccount();
        bindListeners();
    }

    public void initViews() {
        accountText = findViewById(ResourceUtil.getId(this, "yw_float_btn_account_bind_phone_user_name"));
        backButton = findViewById(ResourceUtil.getId(this, "yw_float_btn_account_back"));
        sendButton = findViewById(ResourceUtil.getId(this, "yw_float_btn_account_bind_phone_send"));
        getCodeButton = findViewById(ResourceUtil.getId(this, "yw_float_btn_account_bind_phone_get_code"));
        phoneInput = findViewById(ResourceUtil.getId(this, "yw_float_btn_account_bind_phone_number"));
        codeInput = findViewById(ResourceUtil.getId(this, "yw_float_btn_account_bind_phone_code"));
    }

    public void showAccount() {
        accountText.setText("您的账号：" + UserManager.getInstance().getCurrentUser().getUserName());
    }

    public void bindListeners() {
        sendButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (TextUtils.isEmpty(phoneInput.getText())) {
                    Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show();
                } else if (phoneInput.getText().length() != 11) {
                    Toast.makeText(activity, "手机号必须为11位", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(codeInput.getText())) {
                    Toast.makeText(activity, "验证码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    bindTel(phoneInput.getText().toString(), codeInput.getText().toString());
                }
            }
        });
        getCodeButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (TextUtils.isEmpty(phoneInput.getText())) {
                    Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show();
                } else if (phoneInput.getText().length() != 11) {
                    Toast.makeText(activity, "手机号必须为11位", Toast.LENGTH_SHORT).show();
                } else {
                    sendSmsCode();
                }
            }
        });
        backButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
    }

    /**
     * The countdown starts before the request, so repeated taps are blocked while the request is
     * pending. The three failure codes below restart the button; other codes leave it disabled
     * until the timer runs out.
     */
    private void sendSmsCode() {
        // Captured once, so later edits to the field do not change the number sent.
        final String telNumber = phoneInput.getText().toString();
        Logger.debug(ForgetPasswordFragment.class.getSimpleName() + ", sendSMSCode telNumber: " + telNumber);
        startCountDown();
        AccountApi.getInstance().requestSmsCode(telNumber, "bind", new ICallback() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                Logger.debug(ForgetPasswordFragment.class.getSimpleName() + ", sendSMSCode retCode: " + retCode + ", data: " + data);
                // The success branch leaves the countdown running, so the user has to wait out the
                // 45 seconds before asking again.
                switch (retCode) {
                    case Constants.User.SEND_SMS_CODE_FAIL:
                        stopCountDown();
                        // optString falls back to the given text when the reply has no "msg".
                        Toast.makeText(activity, data.optString("msg", "木有拿到验证码~"), Toast.LENGTH_SHORT).show();

                        break;
                    case Constants.User.SEND_SMS_CODE_SUCCESS:
                        Toast.makeText(activity, "验证码发送成功", Toast.LENGTH_SHORT).show();
                        break;
                    case Constants.User.NET_WORK_REQUEST_FAIL:
                        stopCountDown();
                        Toast.makeText(activity, data.optString("msg", "网络出错啦~"), Toast.LENGTH_SHORT).show();
                        break;
                    case Constants.INTERNAL_ERROR:
                        stopCountDown();
                        Toast.makeText(activity, data.optString("msg", "出错啦~"), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    @JavascriptInterface
    public void bindTel(final String telNumber, final String smsCode) {
        Logger.debug("bind tel, telNumber: " + telNumber);
        UserInfo userInfo = UserManager.getInstance().getCurrentUser();
        Logger.debug("userInfo: " + userInfo);
        // Sends the current user name, the number and the code. Only BIND_TEL_SUCCESS closes the
        // screen; the other listed codes leave it open for another try.
        AccountApi.getInstance().bindTel(userInfo.getUserName(), telNumber, smsCode, new ICallback() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                Logger.debug("bindTel, retCode: " + retCode + ", data: " + data);
                switch (retCode) {
                    case Constants.User.BIND_TEL_SUCCESS:
                        Toast.makeText(activity, data.optString("msg", "绑定手机成功"), Toast.LENGTH_LONG).show();
                        // This lets AccountActivity.onActivityResult mark the phone as bound.
                        setResult(Constants.User.BIND_TEL_SUCCESS);
                        finish();
                        break;
                    case Constants.User.BIND_TEL_FAIL:
                        Toast.makeText(activity, data.optString("msg", "绑定手机失败"), Toast.LENGTH_LONG).show();
                        break;
                    case Constants.User.NET_WORK_REQUEST_FAIL:
                        Toast.makeText(activity, data.optString("msg", "网络出错了啊.."), Toast.LENGTH_LONG).show();
                        break;
                    case Constants.INTERNAL_ERROR:
                        Toast.makeText(activity, data.optString("msg", "粗错啦~"), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    private void startCountDown() {
        getCodeButton.setClickable(false);
        // Runs 45000 ms with 1000 ms ticks. Integer division gives the whole seconds left, e.g.
        // 44900 ms shows "44秒后重发".
        countDownTimer = new CountDownTimer(45000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCodeButton.setText(millisUntilFinished / 1000 + "秒后重发");
            }

            @Override
            public void onFinish() {
                // Restores the button once the time is up, the same state stopCountDown sets
                // early.
                getCodeButton.setClickable(true);
                getCodeButton.setText("重新发送");
            }
        }.start();
    }

    private void stopCountDown() {
        // Only called from sendSmsCode callbacks after startCountDown, so countDownTimer is
        // already set.
        countDownTimer.cancel();
        getCodeButton.setClickable(true);
        getCodeButton.setText("重新发送");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from updating the button after the activity is destroyed; the
        // null check covers a screen closed without ever requesting a code.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
