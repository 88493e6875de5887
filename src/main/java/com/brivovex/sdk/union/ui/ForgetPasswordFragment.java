/*
 * Runs the reset-password screen: the user asks for an SMS code, enters it with a new password,
 * and the server checks the code and sets the password. Clicks go through one throttled listener
 * that tells buttons apart by view id. Sending a code starts a 45-second countdown on the send
 * button, and codeSent is set once the server reports success. The confirm path needs codeSent and
 * a passing validateForm, then chains checkSmsCode into resetPassword and finally
 * onPasswordResetSuccess, which restores the send button and returns through backPressHandler.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovex.sdk.union.account.AccountApi;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.util.Validator;

import org.json.JSONObject;

public class ForgetPasswordFragment extends BaseFragment
{

    private Button backButton;
    private Button okButton;
    private EditText phoneEdit;
    private EditText verifyCodeEdit;
    private EditText newPasswordEdit;
    private Button sendCodeButton;

    /**
     * Holds the running resend countdown. It is null until the first send, and each send replaces
     * it with a new timer.
     */
    private CountDownTimer countDownTimer;

    /**
     * Set only when the server confirms an SMS was sent. It gates the confirm button and both
     * keyboard Done actions, and nothing shown here clears it again.
     */
    private boolean codeSent = false;

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Stored in the shared hostActivity, which the toasts and listeners below use.
        hostActivity = getActivity();
        // Layout and view ids are looked up by name at run time, so renaming a resource breaks
        // these lookups at run time instead of failing the build.
        View view = inflater.inflate(getResources().getIdentifier("iyw_fragment_forgetpwd", "layout", hostActivity.getPackageName()), container, false);
        String pkg = hostActivity.getPackageName();
        phoneEdit = view.findViewById(getResources().getIdentifier("jh_forgetpwd_edit_text_tel", "id", pkg));
        newPasswordEdit = view.findViewById(getResources().getIdentifier("jh_forgetpwd_edit_text_new_password", "id", pkg));
        verifyCodeEdit = view.findViewById(getResources().getIdentifier("jh_forgetpwd_edit_text_verify_code", "id", pkg));
        sendCodeButton = view.findViewById(getResources().getIdentifier("jh_forgetpwd_btn_verify_code", "id", pkg));
        okButton = view.findViewById(getResources().getIdentifier("jh_forgetpwd_btn_ok", "id", pkg));
        backButton = view.findViewById(getResources().getIdentifier("jh_forgetpwd_btn_back", "id", pkg));


        // Checks the phone only when the field loses focus. It only warns with a toast and does
        // not block further input.
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    String telNumber = phoneEdit.getText().toString();
                    if (!Validator.isValidPhone(telNumber))
                    {
                        Toast.makeText(hostActivity, "手机号码是11位数字", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        verifyCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    String smsCode = verifyCodeEdit.getText().toString();

                    // smsCode comes from toString and so is not null. The empty test catches a
                    // blank field before the six-digit check, which runs on the trimmed text.
                    if (smsCode == null || smsCode.isEmpty()
                            || !Validator.isSixDigitCode(smsCode.trim()))
                    {
                        Toast.makeText(hostActivity, "验证码不对~", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Done in the code field calls resetPassword directly, without the checkSmsCode step that
        // the confirm button uses. Returning false leaves the keyboard's default Done handling in
        // place.
        verifyCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if (codeSent && validateForm())
                    {
                        resetPassword();
                    }
                }


                return false;
            }
        });

        // Done here goes through checkSmsCode, like the confirm button. Any other action returns
        // true and is consumed, while Done returns false so the default handling still runs.
        newPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if (codeSent && validateForm())
                    {
                        checkSmsCode();
                    }
                    return false;
                }
                return true;
            }
        });

        backButton.setOnClickListener(clickHandler);
        sendCodeButton.setOnClickListener(clickHandler);
        okButton.setOnClickListener(clickHandler);

        return view;
    }

    /**
     * Checks the fields in a fixed order and shows a toast only for the first failure. Example: a
     * valid phone with the password "abc12" stops at the length check (5 < 6) and returns false,
     * so the code field is never examined.
     */
    private boolean validateForm()
    {
        boolean validateSuccess = false;
        // All three values are trimmed here, matching what resetPassword sends.
        String telNumber = phoneEdit.getText().toString().trim();
        String password = newPasswordEdit.getText().toString().trim();
        String smsCode = verifyCodeEdit.getText().toString().trim();


        if (!Validator.isValidPhone(telNumber))
        {
            Toast.makeText(hostActivity, "手机号码有误", Toast.LENGTH_SHORT).show();
        }
        else if (password.length() < 6 || password.length() > 20)
        {
            Toast.makeText(hostActivity, "密码 必须为6-20位", Toast.LENGTH_SHORT).show();
        }
        else if(!Validator.isValidPassword(password))//判断是否为合法字符
        {
            Toast.makeText(hostActivity, "密码包含非法字符~", Toast.LENGTH_SHORT).show();
        }
        else if (!Validator.isSixDigitCode(smsCode))
        {
            Toast.makeText(hostActivity, "验证码不对啊~", Toast.LENGTH_SHORT).show();
        }
        else
        {
            validateSuccess = true;
        }

        return validateSuccess;
    }

    /**
     * One listener serves all three buttons. It is kept in a field so the same instance is
     * attached to each in onCreateView.
     */
    private ThrottledClickListener clickHandler = new ThrottledClickListener()
    {
        @Override
        public void onSingleClick(View v)
        {
            int clickId = v.getId();

            //点击返回
            if (clickId == backButton.getId())
            {
                // Stops the countdown and restores the button label, so the send button is ready
                // if the screen is shown again.
                if (countDownTimer != null)
                {
                    countDownTimer.cancel();
                }
                sendCodeButton.setClickable(true);
                sendCodeButton.setText("获取验证码");
                //通知主界面显示
                backPressHandler.onDone();
            }
            //点击获取验证码
            else if (clickId == sendCodeButton.getId())
            {
                String telNumber = phoneEdit.getText().toString();
                // Checks the untrimmed text, unlike validateForm.
                if (Validator.isValidPhone(telNumber))
                {
                    sendSmsCode();
                }
                else
                {
                    Toast.makeText(hostActivity, "手机号码是11位数字", Toast.LENGTH_SHORT).show();
                }
            }
            //点击确定
            else if (clickId == okButton.getId())
            {
                // The server must have confirmed a send before the form is even validated.
                if (codeSent)
                {
                    if (validateForm())
                    {
                        checkSmsCode();
                    }
                }
                else
                {
                    Toast.makeText(hostActivity, "请先获取验证码", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private void startCountdown()
    {
        // Disables the button before the request goes out, so a second tap cannot send another
        // code while the timer runs.
        sendCodeButton.setClickable(false);

        // Runs 45 seconds and ticks every second. The label shows whole seconds by integer
        // division, e.g. 44,980 ms remaining shows 44秒后重发.
        countDownTimer = new CountDownTimer(45000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                sendCodeButton.setText(millisUntilFinished / 1000 + "秒后重发");
            }

            @Override
            public void onFinish()
            {
                sendCodeButton.setClickable(true);
                sendCodeButton.setText("重新发送");
            }
        }.start();
    }

    /**
     * Assumes countDownTimer is non-null. It is called only from sendSmsCode's callback, after
     * startCountdown has created the timer.
     */
    private void resetCountdown()
    {
        countDownTimer.cancel();
        sendCodeButton.setClickable(true);
        sendCodeButton.setText("重新发送");
    }

    private void sendSmsCode()
    {
        final String telNumber = phoneEdit.getText().toString();
        Logger.debug(ForgetPasswordFragment.class.getSimpleName() + ", sendSMSCode telNumber: " + telNumber);

        // The countdown starts before the result is known. Each failure branch below calls
        // resetCountdown so resending is enabled again at once.
        startCountdown();

        AccountApi.getInstance().requestSmsCode(telNumber, "reset", new ICallback()
        {
            @Override
            public void onFinished(int resultCode, JSONObject content)
            {
                Logger.debug(ForgetPasswordFragment.class.getSimpleName() + ", sendSMSCode retCode: " + resultCode + ", data: " + content);
                // Failure messages use the server's msg field and fall back to a fixed text. An
                // unknown result code leaves the countdown running and shows nothing.
                switch (resultCode)
                {
                    case Constants.User.SEND_SMS_CODE_SUCCESS: //验证码发送成功
                        Toast.makeText(hostActivity, "验证码发送成功", Toast.LENGTH_SHORT).show();
                        codeSent = true;
                        break;
                    case Constants.User.SEND_SMS_CODE_FAIL: //"没有拿到验证码"
                        resetCountdown();
                        Toast.makeText(hostActivity, content.optString("msg", "没有拿到验证码"), Toast.LENGTH_SHORT).show();
                        break;
                    case Constants.INTERNAL_ERROR: //"出错啦~"
                        resetCountdown();
                        Toast.makeText(hostActivity, content.optString("msg", "出错啦~"), Toast.LENGTH_SHORT).show();
                        break;
                    case Constants.User.NET_WORK_REQUEST_FAIL: //错误 网络错误
                        resetCountdown();
                        Toast.makeText(hostActivity, content.optString("msg", "网络出错啦"), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Sends the untrimmed code text. A success result is the only branch that goes on to
     * resetPassword, and every other code shows a toast or nothing.
     */
    private void checkSmsCode()
    {
        final String telNumber = phoneEdit.getText().toString();
        final String smsCode = verifyCodeEdit.getText().toString();

        Logger.debug(ForgetPasswordFragment.class.getSimpleName() + ", checkSMSCode" + ", telNumber: " + telNumber);
        AccountApi.getInstance().validateSmsCode(telNumber, smsCode, new ICallback()
        {
            @Override
            public void onFinished(int resultCode, JSONObject content)
            {
                Logger.debug(ForgetPasswordFragment.class.getSimpleName() + ", checkSMSCode retCode: " + resultCode + ", data: " + content);
                switch (resultCode)
                {
                    case Constants.User.VALIDATE_SMS_CODE_FAIL: //"验证码不对啊~"
                        Toast.makeText(hostActivity, content.optString("msg", "验证码不对啊~"), Toast.LENGTH_SHORT).show();
                        break;
                    case Constants.User.VALIDATE_SMS_CODE_SUCCESS:
                        resetPassword();
                        break;
                    case Constants.INTERNAL_ERROR: //"出错啦~"
                        Toast.makeText(hostActivity, content.optString("msg", "出错啦~"), Toast.LENGTH_SHORT).show();
                        break;
                    case Constants.User.NET_WORK_REQUEST_FAIL: //错误 网络错误
                        Toast.makeText(hostActivity, content.optString("msg", "网络出错啦~"), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void resetPassword()
    {
        final String telNumber = phoneEdit.getText().toString().trim();
        String smsCode = verifyCodeEdit.getText().toString().trim();
        final String password = newPasswordEdit.getText().toString().trim();
        // The typed password goes through AccountApi.doubleSign. That result, not the typed text,
        // is sent to the server and passed on to onPasswordResetSuccess.
        final String md5password = AccountApi.getInstance().doubleSign(password);
        Logger.debug(ForgetPasswordFragment.class.getSimpleName() + ", resetPassword telNumber: "
                + telNumber);
        // Phone, code and password are all trimmed here, unlike the untrimmed values used by
        // checkSmsCode.
        AccountApi.getInstance().resetPassword(telNumber, smsCode, md5password, new ICallback()
        {
            @Override
            public void onFinished(int resultCode, JSONObject content)
            {
                Logger.debug(ForgetPasswordFragment.class.getSimpleName() + ", resetPassword retCode: " + resultCode + ", data: " + content);
                switch (resultCode)
                {
                    case Constants.User.RESET_PASSWORD_FAIL: //"重置密码粗错啦~"
                        Toast.makeText(hostActivity, content.optString("msg", "重置密码粗错啦~"), Toast.LENGTH_SHORT).show();
                        break;
                    case Constants.User.RESET_PASSWORD_SUCCESS:
                        onPasswordResetSuccess(telNumber, md5password);
                        break;
                    case Constants.INTERNAL_ERROR: //"出错啦~"
                        Toast.makeText(hostActivity, content.optString("msg", "出错啦~"), Toast.LENGTH_SHORT).show();
                        break;
                    case Constants.User.NET_WORK_REQUEST_FAIL: //错误 网络错误
                        Toast.makeText(hostActivity, content.optString("msg", "网络出错啦~"), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Cancels the countdown so its ticks stop updating the button once the fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
    }

    /**
     * Does the same cleanup as the back button: cancels the countdown and restores the send
     * button's first label. It then hands control back through backPressHandler.
     */
    private void onPasswordResetSuccess(String telNumber, String md5Password) {
        Logger.debug("after resetPassword, autoLogin. telNumber: " + telNumber);
        Toast.makeText(hostActivity, "修改密码成功，请使用新密码登录", Toast.LENGTH_SHORT).show();
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        sendCodeButton.setClickable(true);
        sendCodeButton.setText("获取验证码");
        backPressHandler.onDone();
    }
}
