/*
 * Lets the signed-in user change their password in a dialog-sized window. onCreate sizes the
 * window from the display and the SDK orientation, reads an optional extra, then wires the views.
 * The send button runs a chain of checks on the three fields and calls unionChangePassword only
 * when all of them pass. That method passes both passwords through AccountApi.doubleSign and sends
 * them with the current user's authorize code. The server callback shows a message for each
 * handled result code; on success it updates the stored user and AccountActivity, returns the new
 * password to the caller and closes.
 */
package com.brivovex.sdk.union.ui.floatbutton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.AccountApi;
import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.ThrottledClickListener;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;
import com.brivovex.sdk.union.util.Validator;

import org.json.JSONObject;

/**
 * 账号修改密码 Activity
 */
public class ResetPassActivity extends Activity
{
    private Activity  activity;

    private Button   sendButton;    //发送按钮
    private Button   backButton;   //返回按钮

    private TextView userNameText; //重置密码页面 用户名称

    private EditText oldPassEdit;       //旧密码
    private EditText newPassEdit;       //新密码
    private EditText confirmPassEdit;   //确认新密码

    /**
     * Filled from the launching intent's "pass" extra when the intent carries extras; otherwise it
     * stays empty.
     */
    private String pass = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();

        // requestFeature must run before setContentView; Android throws AndroidRuntimeException if
        // it is called after content is set.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayout(this , "yw_activity_account_reset_pass"));
        setRequestedOrientation(SdkInfo.getInstance().getOrientation());
        // Removing the decor padding lets the content fill the resized window edge to edge.
        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams params = window.getAttributes();

        Display d = getWindowManager().getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();

        //APP处于何种打开模式
        int orientation = SdkInfo.getInstance().getOrientation();

        // Sensor portrait gets full width and two thirds of the display height, for example 1920 /
        // 1.5 = 1280 px. Every other orientation value takes the else branch: two thirds of the
        // width and full height.
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        {
            params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = (int) (height / 1.5);
        }
        else
        {
            params.width  = (int) (width / 1.5);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        window.setAttributes(params);

        activity = this;

        // getExtras returns null when the intent has no extras at all, which is why it is checked
        // before reading "pass".
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            pass = extras.get("pass").toString();
        }

        // initViews must come first, because initData writes to userNameText and initListeners
        // attaches listeners to the buttons it finds.
        initViews();
        initData();
        initListeners();
    }

    public void initViews()
    {
        userNameText    = findViewById(ResourceUtil.getId(activity , "yw_float_btn_account_reset_pass_user_name"));
        backButton      = findViewById(ResourceUtil.getId(activity ,"yw_float_btn_account_back"));
        sendButton      = findViewById(ResourceUtil.getId(activity ,"yw_float_btn_account_reset_pass_send"));
        oldPassEdit     = findViewById(ResourceUtil.getId(activity ,"yw_float_btn_account_reset_pass_old_pass"));
        newPassEdit     = findViewById(ResourceUtil.getId(activity ,"yw_float_btn_account_reset_pass_new_pass"));
        confirmPassEdit = findViewById(ResourceUtil.getId(activity ,"yw_float_btn_account_reset_pass_new_pass_two"));
    }

    /**
     * Dereferences the current user directly, so a user must already be signed in before this
     * screen opens.
     */
    public void initData()
    {
        //获取当前账号的名称
        userNameText.setText("您的账号：" + UserManager.getInstance().getCurrentUser().getUserName());
    }

    public void initListeners()
    {
        sendButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v)
            {
                // Only the old and new fields are tested here. An empty confirmation field is
                // caught later, because it cannot equal a non-empty new password.
                if(TextUtils.isEmpty(oldPassEdit.getText()) || TextUtils.isEmpty(newPassEdit.getText()))
                {
                    Toast.makeText(activity, "密码不能为空", Toast.LENGTH_SHORT).show();

                    return;
                }

                // Both lengths must fall in the inclusive range 6 to 20: 5 characters are
                // rejected, 6 and 20 are accepted, 21 is rejected.
                if(oldPassEdit.getText().length() < 6 || newPassEdit.getText().length() < 6 ||oldPassEdit.getText().length() > 20 ||newPassEdit.getText().length() >20)
                {
                    Toast.makeText(activity, "密码 长度 必须为6-20位", Toast.LENGTH_SHORT).show();
                    return;
                }

                //新旧密码不能相同
                if(TextUtils.equals(oldPassEdit.getText() , newPassEdit.getText()))
                {
                    // TextUtils.equals compares the two Editables' characters one by one, not
                    // object identity, so identical typed text lands here.
                    Toast.makeText(activity, "新密码和旧密码不能相同", Toast.LENGTH_SHORT).show();
                }
                else
                {
                  //新密码和确认新密码不一致
                  if(!TextUtils.equals(newPassEdit.getText() , confirmPassEdit.getText()))
                  {
                      Toast.makeText(activity, "输入的两次密码不一致", Toast.LENGTH_SHORT).show();
                  }
                  else
                  {
                        //验证密码长度
                        if (oldPassEdit.getText().length() >= 6 && newPassEdit.getText().length() >= 6 && checkPasswords())
                        {
                            // The plain strings are handed over; unionChangePassword signs both of
                            // them before they go to the server.
                            unionChangePassword(oldPassEdit.getText().toString(), newPassEdit.getText().toString());
                        }
                  }
                }
            }
        });

        backButton.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * The annotation exposes the method to JavaScript if this object is registered with a WebView;
     * here it is called directly by the send listener.
     */
    @JavascriptInterface
    public void unionChangePassword(String currentPassword, String newPassword)
    {
        Logger.debug("unionChangePassword");

        // The current user's authorize code tells the server which account to change.
        UserInfo userInfo = UserManager.getInstance().getCurrentUser();

        Logger.debug("userInfo: " + userInfo);

        // Both passwords pass through doubleSign. The signed new one is captured as final for the
        // callback, which also uses the unsigned newPassword.
        currentPassword = AccountApi.getInstance().doubleSign(currentPassword);
        final String changedPassword = AccountApi.getInstance().doubleSign(newPassword);

        AccountApi.getInstance().changePassword(userInfo.getAuthorizeCode(), currentPassword, changedPassword, new ICallback()
        {
            @Override
            public void onFinished(int code, JSONObject result)
            {
                Logger.debug("unionChangePassword, retCode: " + code + ", data: " + result);

                // Only the four codes below are handled; any other code is ignored with
                // no message. The toasts use the SDK's init context because the activity may be
                // finishing.
                switch (code)
                {
                    case Constants.User.RESET_PASSWORD_SUCCESS:
                    {
                        // optString falls back to the given text when "msg" is absent, but result
                        // itself is dereferenced, so a handled code must arrive with a non-null
                        // JSONObject.
                        String msg = result.optString("msg", "修改密码成功");

                        Toast.makeText(UnionSDK.getInstance().getInitContext(), msg, Toast.LENGTH_LONG).show();

                        UserInfo userInfo = UserManager.getInstance().getCurrentUser();

                        // The user record keeps the signed password, while saveUser and
                        // AccountActivity also receive the unsigned value.
                        userInfo.setPassword(changedPassword);

                        UserManager.getInstance().saveUser(UnionSDK.getInstance().getInitContext(), userInfo, newPassword);

                        AccountActivity.setPassword(newPassword);

                        Intent intent = new Intent();
                        intent.putExtra("new", newPassword);
                        // Returns RESET_PASSWORD_SUCCESS with the plain new password under "new" to
                        // the activity that started this one.
                        setResult(Constants.User.RESET_PASSWORD_SUCCESS, intent);
                        // finish runs after setResult, so the caller receives
                        // RESET_PASSWORD_SUCCESS and the intent in onActivityResult.
                        finish();
                    }
                    break;

                    case Constants.User.RESET_PASSWORD_FAIL:
                    {
                        String msg = result.optString("msg", "修改密码失败");

                        Toast.makeText(UnionSDK.getInstance().getInitContext(), msg, Toast.LENGTH_LONG).show();
                    }
                    break;

                    case Constants.User.NET_WORK_REQUEST_FAIL:
                    {
                        String msg = result.optString("msg", "网络出错了啊..");

                        Toast.makeText(UnionSDK.getInstance().getInitContext(), msg, Toast.LENGTH_LONG).show();
                    }
                    break;

                    case Constants.INTERNAL_ERROR:
                    {
                        String msg = result.optString("msg", "粗错鸟~");

                        Toast.makeText(UnionSDK.getInstance().getInitContext(), msg, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        });
    }

    /**
     * 修改密码的时候 验证老密码和新密码符合规则
     */
    @SuppressLint("NewApi")
    private boolean checkPasswords()
    {
        // Re-reads the fields, so the checks run on the text as it is at click time.
        final String oldPassword = oldPassEdit.getText().toString();
        final String newPassword = newPassEdit.getText().toString();

        // The trim check rejects whitespace-only input: "      " passes the 6-20 length check in
        // the click listener but fails here.
        if(oldPassword == null || oldPassword.trim().isEmpty() || newPassword == null || newPassword.trim().isEmpty())
        {
            Toast.makeText(activity, "密码不能为空~", Toast.LENGTH_SHORT).show();
        }
        else if(!Validator.isValidAccount(oldPassword))
        {
            // The old password is checked with isValidAccount and the new one with
            // isValidPassword; the first failing check shows its toast, and the later checks are
            // skipped.
            Toast.makeText(activity, "旧密码有误或包含非法字符~", Toast.LENGTH_SHORT).show();
        }
        else if(!Validator.isValidPassword(newPassword))
        {
            Toast.makeText(activity, "新密码有误或包含非法字符~", Toast.LENGTH_SHORT).show();
        }
        else
        {
            return true;
        }

        // Single false exit shared by all three failure branches, each of which has already shown
        // its toast.
        return false;
    }
}
