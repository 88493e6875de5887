/*
 * Runs the account sign-up screen: it collects a user name and password, checks them, registers
 * the account, then logs in with the same credentials and reports the outcome through
 * ActivityContainer's login callback. The text watcher keeps the userName and password fields in
 * step with the inputs, and the checkbox listener keeps protocolAccepted in step with the
 * agreement box. A successful sign-up saves a screenshot, hands the plain credentials to
 * SignUpPromptFragment and chains into autoLogin, which saves the user, finishes the host activity
 * and shows a short success popup. The progress dialog stays up until one of the two network
 * callbacks ends the flow.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.AccountApi;
import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.session.UserSession;
import com.brivovex.sdk.union.ui.floatwidget.LoginSuccessWindow;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;
import com.brivovex.sdk.union.util.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏注册.
 *
 */
public class SignUpFragment extends BaseFragment implements TextWatcher, CompoundButton.OnCheckedChangeListener {

    private EditText userNameInput;
    private EditText passwordInput;
    private CheckBox protocolCheckBox;
    private TextView protocolLink;
    private Button signUpButton;
    private Button backButton;

    /**
     * Mirrors the two inputs; afterTextChanged rewrites them on every edit, including the setText
     * calls made while the view is built.
     */
    private String userName;
    private String password;
    /**
     * Password after AccountApi.doubleSign; this, not the typed text, is what is sent for sign-up
     * and for login.
     */
    private String md5Password;

    private static boolean textEdited = false;
    /**
     * Starts true and then follows the agreement checkbox through onCheckedChanged; sign-up is
     * refused while it is false.
     */
    private boolean protocolAccepted = true;
    // 截屏标识
    private boolean screenshotSaved = false;
    private ProgressDialog progressDialog;

    private ThrottledClickListener clickListener = new ThrottledClickListener() {
        @Override
        public void onSingleClick(View v) {
            int viewId = v.getId();
            // Back is tested first and ends the branch; otherwise each remaining id is tested in
            // turn, so a click runs only the action whose id matches.
            if (viewId == backButton.getId()) {
                backPressHandler.onDone();
            } else {
                if (viewId == protocolLink.getId()) {
                    openAgreement();
                }
                if (viewId == signUpButton.getId()) {
                    if (protocolAccepted) {
                        // validateInput toasts the first rule broken; the two Validator calls
                        // after it test the current text again, and signUp runs only when all
                        // three pass.
                        if (validateInput() && Validator.isValidAccount(userNameInput.getText().toString())
                                && Validator.isValidPassword(passwordInput.getText().toString())) {
                            signUp();
                        }
                    } else {
                        // With the box unchecked no input is checked and no request is made; only
                        // this hint appears.
                        Toast.makeText(UnionSDK.getInstance().getInitContext(), "同意服务协议后才可以注册账号哦", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before inflation because the resource ids below are looked up by name in the host
        // package.
        hostActivity = getActivity();
        View view = inflater.inflate(getResources().getIdentifier("iyw_fragment_sign_up", "layout",
                hostActivity.getPackageName()), container, false);

        String pkgName = hostActivity.getPackageName();

        userNameInput = view.findViewById(getResources().getIdentifier("jh_sign_up_edit_text_user_name",
                "id", pkgName));
        passwordInput = view.findViewById(getResources().getIdentifier("jh_sign_up_edit_text_password",
                "id", pkgName));
        protocolCheckBox = view.findViewById(getResources().getIdentifier(
                "jh_sign_up_checkbox_game_protocol", "id", pkgName));
        protocolLink = view.findViewById(getResources().getIdentifier("jh_sign_up_textview_game_protocol",
                "id", pkgName));
        signUpButton = view.findViewById(getResources().getIdentifier("jh_sign_up_btn_ok", "id", pkgName));
        backButton = view.findViewById(getResources().getIdentifier("jh_sign_up_btn_back", "id", pkgName));

        // Listeners are attached before the inputs are filled, so the setText calls below already
        // fire afterTextChanged and load userName and password from the arguments.
        userNameInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);
        protocolCheckBox.setOnCheckedChangeListener(this);
        protocolLink.setOnClickListener(clickListener);
        signUpButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // The arguments may carry a user name and password to prefill; a missing key gives null,
        // which setText shows as empty text.
        Bundle bundle = getFragmentArgs();
        Logger.info(getClass().getSimpleName() + ", extra: " + bundle);
        userNameInput.setText(bundle.getString("user_name"));
        passwordInput.setText(bundle.getString("password"));

        return view;
    }

    /**
     * Checks the inputs in a fixed order and stops at the first broken rule, showing its toast:
     * blank name, blank password, name length 6 to 16, password length 6 to 20, then the Validator
     * character rules. The blank tests trim the text but the length tests do not. Example: the
     * name "abc12" is not blank but has 5 characters, so the name-length toast appears and false
     * is returned.
     */
    @SuppressLint("NewApi")
    private boolean validateInput() {
        Logger.info("validateInput");
        String userName = userNameInput.getText().toString();
        String password = passwordInput.getText().toString();
        if (userName == null || userName.trim().isEmpty()) {
            Toast.makeText(hostActivity, "用户名是空滴~", Toast.LENGTH_SHORT).show();
            return false;
        } else if (password == null || password.trim().isEmpty()) {
            Toast.makeText(hostActivity, "密码还木有填~", Toast.LENGTH_SHORT).show();
            return false;
        } else if (userName.length() < 6 || userName.length() > 16) {
            // 账号长度为6~16位
            Toast.makeText(hostActivity, "账号长度 必须 6~16位", Toast.LENGTH_SHORT).show();
            return false;
        } else if (password.length() < 6
                || password.length() > 20) {
            // 密码为6~20位
            Toast.makeText(hostActivity, "密码长度 必须6~20位", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!Validator.isValidAccount(userName)) {
            Toast.makeText(hostActivity, "用户名包含特殊字符~", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!Validator.isValidPassword(password)) {
            Toast.makeText(hostActivity, "密码包含非法字符~", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void signUp() {
        // Indeterminate, non-cancelable dialog; together with the unclickable button it blocks a
        // second request until dismissProgress runs in a failure or login callback.
        progressDialog = ProgressDialog.show(hostActivity, null, "正在注册中，请稍候……", true, false);
        signUpButton.setClickable(false);
        // The password is re-read and trimmed here, while userName comes from the field that
        // afterTextChanged fills with untrimmed text.
        password = passwordInput.getText().toString().trim();
        md5Password = AccountApi.getInstance().doubleSign(password);
        Logger.debug("user_name: " + userName);
        AccountApi.getInstance().signUp(userName, md5Password, new ICallback() {
            @Override
            public void onFinished(int retCode, JSONObject json) {
                Logger.info("sign up onFinished, retCode: " + retCode + ", json: " + json);
                // On success the server's uid goes into the session; if the json lacks it the
                // exception is printed and the flow carries on without setting a uid.
                if (retCode == Constants.User.SIGN_UP_SUCCESS) {
                    UserSession userSession = UserSession.getInstance();
                    try {
                        userSession.setUid(json.getString("uid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    userSession.setUserName(userName);
                    // 进入游戏之前先截屏
                    screenshotSaved = saveScreenshot();
                    // The plain trimmed password is kept for display on SignUpPromptFragment,
                    // while autoLogin gets the signed one.
                    SignUpPromptFragment.setAccountInfo(userName, password);
                    autoLogin(userName, md5Password);
                } else {
                    // msg stays null when reading "msg" throws, which falls through to the generic
                    // failure toast.
                    String msg = null;
                    try {
                        msg = json.get("msg").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(msg)) {
                        Toast.makeText(hostActivity, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(hostActivity, "注册失败", Toast.LENGTH_SHORT).show();
                    }
                    // A failed sign-up reaches the login callback as LOGIN_FAIL, and only this
                    // branch closes the progress dialog here; on success autoLogin closes it.
                    ActivityContainer.getLoginCallback().onFinished(Constants.User.LOGIN_FAIL, new JSONObject());
                    dismissProgress();
                }
            }
        });
    }

    // 注册后自动登录
    private void autoLogin(final String userName, final String password) {
        // password here is the signed value from signUp, so that is what goes to login and into
        // UserInfo.
        AccountApi.getInstance().login(userName, password, new ICallback() {
            @Override
            public void onFinished(int retCode, JSONObject json) {
                Logger.info("autoLogin, retCode=" + retCode + ", json=" + json);
                if (retCode == Constants.User.LOGIN_SUCCESS) {
                    UserInfo userInfo = new UserInfo();
                    userInfo.setUserName(userName);
                    userInfo.setPassword(password);
                    userInfo.setStatus(Constants.User.STATUS_LOGINED);
                    // The third argument is the typed password, read again from the input and
                    // trimmed, stored beside the signed one in userInfo.
                    UserManager.getInstance().saveUser(hostActivity, userInfo,
                            passwordInput.getText().toString().trim());
                    // The activity is finished before the callback and popup, so the popup is
                    // anchored to a view found through UnionSDK's contexts rather than this
                    // fragment's views.
                    hostActivity.finish();
                    ActivityContainer.getLoginCallback().onFinished(Constants.User.LOGIN_SUCCESS, json);
                    showLoginSuccess();
                    // Opens the screenshot screen only when saveScreenshot returned true during
                    // sign-up.
                    notifyLoginComplete();
                } else {
                    Toast.makeText(hostActivity, "注册完成，自动登录失败", Toast.LENGTH_SHORT).show();
                    // The account exists but login failed, so the user is saved with
                    // STATUS_UNKNOWN and no password.
                    UserInfo userInfo = new UserInfo();
                    userInfo.setUserName(userName);
                    userInfo.setStatus(Constants.User.STATUS_UNKNOWN);
                    UserManager.getInstance().saveUser(hostActivity, userInfo, null);
                    ActivityContainer.getLoginCallback().onFinished(Constants.User.LOGIN_FAIL, new JSONObject());
                }
                // Reached after either branch, so the progress dialog closes and the button is
                // re-enabled when the login request completes.
                dismissProgress();
            }
        });
    }

    private void openAgreement() {
        // Hands the switch to fragmentChanger with code 20 and no data.
        fragmentChanger.onResult(20, null);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        protocolAccepted = isChecked;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs for either input, so both fields are re-read whichever one changed.
        textEdited = true;
        userName = userNameInput.getText().toString();
        password = passwordInput.getText().toString();
    }

    /**
     * 登录成功 提示.
     */
    @SuppressLint("NewApi")
    public void showLoginSuccess() {
        // 登录成功提示
        LoginSuccessWindow view = new LoginSuccessWindow(UnionSDK.getInstance().getInitContext());
        // The popup is sized to its content; a ColorDrawable of 0 gives it a fully transparent
        // background.
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.update();
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        window.setTouchable(true);
        // Looks for an anchor view in order: the init context's content view, its decor root view,
        // then the same two from the login context; the first non-null one is used.
        View contentLayer = null;
        if (contentLayer == null) {
            contentLayer = UnionSDK.getInstance().getInitContext().getWindow().getDecorView()
                    .findViewById(android.R.id.content);
            if (contentLayer == null) {
                Logger.info("Login RootView one is NULL");
                contentLayer = UnionSDK.getInstance().getInitContext().getWindow().getDecorView().getRootView();
            }
            if (contentLayer == null) {
                Logger.info("Login RootView two is NULL");
                contentLayer = UnionSDK.getInstance().getLoginContext().getWindow().getDecorView()
                        .findViewById(android.R.id.content);
            }
            if (contentLayer == null) {
                Logger.info("Login RootView three is NULL");
                contentLayer = UnionSDK.getInstance().getLoginContext().getWindow().getDecorView().getRootView();
            }

        }
        // With no anchor the popup is skipped and a toast reports the login instead.
        if (contentLayer == null) {
            Toast.makeText(hostActivity, "登录成功", Toast.LENGTH_SHORT).show();
        } else {
            try {
                window.setAnimationStyle(ResourceUtil.getStyle(UnionSDK.getInstance().getInitContext(),
                        "yw_login_popwin_anim_style"));
                // Shown at the top center of the anchor's window; the Handler posts to the calling
                // thread's looper and dismisses the popup after 4000 ms.
                window.showAtLocation(contentLayer, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        window.dismiss();
                    }
                }, 4000);// 4秒后自动隐藏登录成功提示
            } catch (Exception e) {
                // Any exception while styling or showing the popup falls back to the toast and is
                // logged.
                Toast.makeText(hostActivity, "登录成功", Toast.LENGTH_SHORT).show();
                Logger.error("SigUpFragment.java SigUpFragment Load Fail\n" + e.getMessage());
            }
        }
    }

    private void dismissProgress() {
        // Acts only while the dialog is showing, so a second call does nothing; the button is
        // re-enabled only in that case.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            signUpButton.setClickable(true);
        }
    }

    private void notifyLoginComplete() {
        if (screenshotSaved) {
            ActivityContainer.open(hostActivity, ActionType.SCREEN_SHOTS, null, null);
        }
    }

    /**
     * 截屏并保存.
     */
    private boolean saveScreenshot() {
        // Draws the window's decor view into an ARGB_8888 bitmap of that view's size and writes it
        // as a PNG named after userName under DCIM/Camera on external storage; user "player01"
        // gives DCIM/Camera/player01.png. Returns true only when compress reports success and no
        // IOException occurs.
        boolean result = false;

        String storage = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
        View view = hostActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));

        File file = new File(storage, userName + ".png");
        File path = new File(storage);
        // mkdirs also creates missing parents; if the folder still cannot be made, opening the
        // stream below throws FileNotFoundException and the method returns false.
        if (!path.exists()) {
            path.mkdirs();
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 is ignored.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                fos.flush();
                fos.close();
                // The media-scan broadcast makes the new file visible to gallery apps.
                Intent in = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                in.setData(uri);
                hostActivity.sendBroadcast(in);// 发出广播进行文件的扫描
                result = true;

            } else {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

}
