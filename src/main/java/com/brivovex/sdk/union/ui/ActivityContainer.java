/*
 * Runs the SDK's dialog screens as one activity that swaps fragments. open stores the caller's
 * callback in a static slot chosen by action type, then starts this activity with the type as an
 * extra. onCreate turns the type into an internal screen code and calls onResult, which replaces
 * the fragment in the main frame. It sends a device report on the first login of the process. All
 * state is static, so a callback set by open before the activity exists is visible in onCreate and
 * to the fragments. loginShown stops a second login from opening, and back presses, destroy and
 * onDone clear it. Back closes the whole container on root screens.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.brivovex.sdk.union.SdkManager;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.DeviceInfo;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.floatwidget.ScreenUtil;
import com.brivovex.sdk.union.ui.loader.IBackPress;
import com.brivovex.sdk.union.ui.loader.Marker;
import com.brivovex.sdk.union.ui.loader.IFragmentChange;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;
import com.brivovex.sdk.union.util.NetworkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

public class ActivityContainer extends Activity implements IBackPress, IFragmentChange, Marker {

    /**
     * Set in onCreate to the newest instance. The back button uses it when showing the bulletin
     * after the bind-phone screen.
     */
    private static Activity activity;
    /**
     * Callback slots are static so open can fill them before the activity is created. Each open
     * call of a type replaces that slot's earlier callback.
     */
    private static ICallback loginCallback;
    private static ICallback signUpCallback;
    private static ICallback forgetPwdCallback;
    private static ICallback closeCallback;

    /**
     * Replaced on every onResult call, because a fragment transaction can be committed only once.
     */
    private static FragmentManager fragmentManager;
    private static FragmentTransaction fragmentTransaction;

    /**
     * Only the latest instance of each screen is kept. onBackPressed checks these to tell which
     * screen is visible.
     */
    private static SignUpFragment signUpFragment;
    private static Fragment loginFragment;
    private static ForgetPasswordFragment forgetPwdFragment;
    private static QuitFragment quitFragment;
    private static StartSwitchFragment switchFragment;
    private static BindPhoneFragment bindPhoneFragment;

    private static BulletinFragment bulletinFragment;
    private static AutoLoginFragment autoLoginFragment;
    private static SignUpPromptFragment screenShotsFragment;
    private static ICallback quitCallback;
    private static ICallback destroyCallback;
    private static ICallback payCallback;
    /**
     * While true, open(LOGIN) returns at once. This keeps the earlier callback and stops a second
     * login screen from opening.
     */
    private static boolean loginShown = false;
    /**
     * Static, so reportSdkBegin runs only on the first login shown since the class was loaded.
     */
    private static boolean firstLaunch = true;
    /**
     * Last action type from onCreate; the back button checks it to decide whether to show the
     * bulletin.
     */
    private static int currentType;

    /**
     * 7 * 24 * 60 = 10080, the number of minutes in seven days.
     */
    private static int sessionMinutes = 7 * 24 * 60;
    /**
     * One-shot flag: onDestroy clears it right after firing closeCallback, so each
     * setNotifyOnDestroy(true) yields at most one close notice.
     */
    private static boolean notifyOnDestroy = false;

    /**
     * 允许onDestroy的时候自动回调
     */
    public static void setNotifyOnDestroy(boolean notify) {
        notifyOnDestroy = notify;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is found by name at run time, so the id comes from the host package's
        // resources rather than a compiled R field.
        int layoutId = getResources().getIdentifier("iyw_activity_container", "layout", getPackageName());
        setContentView(layoutId);

        int orientation = SdkInfo.getInstance().getOrientation();
        // The orientation from SdkInfo is applied before any fragment is added.
        this.setRequestedOrientation(orientation);

        activity = this;
        getWindow().setGravity(Gravity.CENTER);

        //ActivityContainer支持多个actionType，和单个Fragment一一对应
        Bundle bundle = getIntent().getExtras();
        // Without extras, no fragment is shown and the back button is not wired.
        if (bundle != null) {
            // An intent with no TYPE extra reads as INVALID_TYPE and falls to the default branch,
            // which adds no fragment. The same happens for SIGN_UP, DESTROY and PAY.
            int actionType = bundle.getInt(ActionType.TYPE, ActionType.INVALID_TYPE);

            switch (actionType) {
                case ActionType.LOGIN:
                    if (firstLaunch) {
                        firstLaunch = false;
                        reportSdkBegin();
                    }

                    // Code 16 opens the login fragment, using the saved last-user bundle from
                    // UserManager as its arguments. loginShown is set only after the transaction
                    // is committed.
                    onResult(16, getActionParams());
                    loginShown = true;
                    break;

                case ActionType.QUIT:
                    onResult(19, null);
                    break;

                case ActionType.BIND_PHONE:
                    onResult(21, null);
                    break;

                case ActionType.SCREEN_SHOTS:
                    onResult(23, null);
                    break;

                case ActionType.BULLETIN:
                    onResult(24, null);
                    break;

                case ActionType.START_SWITCH:
                    onResult(25, null);
                    break;

                default:
                    break;
            }

            // The button is looked up by resource name and may be absent from the layout, hence
            // the null checks.
            Button btnBack = findViewById(ResourceUtil.getId(this, "yw_bind_phone_btn_back"));
            if (btnBack != null) {
                btnBack.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        if (currentType == ActionType.BIND_PHONE) {
                            // Leaving the bind-phone screen triggers BulletinFragment.showBulletin
                            // before the container closes.
                            BulletinFragment.showBulletin(activity);
                        }
                        ActivityContainer.this.finish();
                    }
                });
            }
            // Both branches record the action type. The back button is shown only on the
            // bind-phone and bulletin screens.
            if ((actionType == ActionType.BIND_PHONE) || (actionType == ActionType.BULLETIN)) {
                currentType = actionType;
                if (btnBack != null) {
                    btnBack.setVisibility(View.VISIBLE);
                }
            } else {
                currentType = actionType;
                if (btnBack != null) {
                    btnBack.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Posts a one-time start report of device, network and app fields. The reply is only logged,
     * and a failure only prints the stack trace.
     */
    private void reportSdkBegin() {
        final SharedPreferences prefs = getSharedPreferences("YuewanConfig", Context.MODE_PRIVATE);
        String appid = SdkInfo.getInstance().getAppKey();
        String channelid = SdkManager.getInstance().getChannelId();
        String device_id = DeviceInfo.getImei(this);
        String inip = NetworkUtil.getIpAddress();
        String istablet = String.valueOf(DeviceInfo.isTablet(this));
        String mac = SdkManager.getInstance().getMacAddress();
        String network = NetworkUtil.getNetworkType(this);
        String op = DeviceInfo.getOperatorName(this);
        Point point = ScreenUtil.getScreenSize(this);
        // Built as width*height from the screen size, so a 1080 by 1920 screen gives "1080*1920".
        String resolution = point.x + "*" + point.y;
        String bundleid = getPackageName();
        String devicetype = DeviceInfo.getModel();
        String os = "android";
        String osversion = DeviceInfo.getReleaseVersion();
        String time = String.valueOf(System.currentTimeMillis());
        // An empty string is sent when no "last_user" has been saved.
        String who = prefs.getString("last_user", "");
        String uuid = SdkManager.getInstance().getUuid();
        String androidid = DeviceInfo.getAndroidId(this);

        OkHttpUtils
                .post()
                .url(Constants.URL.SDKBEGIN_LOG)
                .addParams("appid", appid)
                .addParams("channelid", channelid)
                .addParams("device_id", device_id)
                .addParams("inip", inip)
                .addParams("istablet", istablet)
                .addParams("mac", mac)
                .addParams("network", network)
                .addParams("op", op)
                .addParams("resolution", resolution)
                .addParams("bundleid", bundleid)
                .addParams("devicetype", devicetype)
                .addParams("os", os)
                .addParams("osversion", osversion)
                .addParams("time", time)
                .addParams("what", "sdkbegin")
                .addParams("who", who)
                .addParams("uuid", uuid)
                .addParams("androidid", androidid)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Logger.info("start success");
                    }
                });
    }

    // 处理上次用户登录的参数，返回Bundle
    private Bundle getActionParams() {
        return UserManager.getInstance().getSavedUserBundle(this);
    }

    /**
     * Stores the callback before starting the activity, so onCreate and the fragments find it in
     * the static slot. BIND_PHONE, SCREEN_SHOTS and BULLETIN have no slot, so their callback is
     * dropped.
     */
    public static void open(Activity context, int actionType, Bundle bundle, ICallback callback) {
        switch (actionType) {
            case ActionType.LOGIN:
                if (loginShown) {
                    return;
                }

                loginCallback = callback;
                break;

            case ActionType.SIGN_UP:
                signUpCallback = callback;
                break;

            case ActionType.QUIT:
                quitCallback = callback;
                break;

            case ActionType.DESTROY:
                destroyCallback = callback;
                break;

            case ActionType.PAY:
                payCallback = callback;
                break;

            case ActionType.START_SWITCH:
                closeCallback = callback;
                break;

            default:
                break;
        }

        Intent intent = new Intent();
        intent.setClass(context, ActivityContainer.class);
        intent.putExtra(ActionType.TYPE, actionType);
        intent.putExtra("ACTION_PARAMS", bundle);
        context.startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    public void onResult(int actionType, Bundle bundle) {
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        switch (actionType) {
            case 16:
                Logger.debug("change to LoginFragment");
                loginFragment = new LoginFragment();
                LoginFragment.setCallback(loginCallback);
                LoginFragment.setFragmentArgs(bundle);
                int loginContainerId = ResourceUtil.getId(this, "jh_container_layout_main_frame");
                fragmentTransaction.replace(loginContainerId, loginFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case 17:
                Logger.debug("change to SignUpFragment");
                SignUpFragment.setCallback(signUpCallback);
                SignUpFragment.setFragmentArgs(bundle);
                signUpFragment = new SignUpFragment();
                int signUpContainerId = ResourceUtil.getId(this, "jh_container_layout_main_frame");
                fragmentTransaction.replace(signUpContainerId, signUpFragment);
                fragmentTransaction.addToBackStack("sign_up");
                fragmentTransaction.commit();
                break;

            case 18:
                Logger.debug("change to ForgetPwdFragment");
                ForgetPasswordFragment.setFragmentArgs(bundle);
                ForgetPasswordFragment.setCallback(forgetPwdCallback);
                forgetPwdFragment = new ForgetPasswordFragment();
                int forgetPwdContainerId = ResourceUtil.getId(this, "jh_container_layout_main_frame");
                fragmentTransaction.replace(forgetPwdContainerId, forgetPwdFragment);
                fragmentTransaction.addToBackStack("forget");
                fragmentTransaction.commit();
                break;

            case 19:
                Logger.debug("change to QuitFragment");
                QuitFragment.setCallback(quitCallback);
                quitFragment = new QuitFragment();
                int quitId = ResourceUtil.getId(this, "jh_container_layout_main_frame");
                fragmentTransaction.replace(quitId, quitFragment);
                fragmentTransaction.addToBackStack("quit");
                fragmentTransaction.commit();
                break;

            case 20:
                Logger.debug("change to ProtocolFragment");
                int protocolId = ResourceUtil.getId(this, "jh_container_layout_main_frame");
                fragmentTransaction.replace(protocolId, new ProtocolFragment());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case 21:
                Logger.debug("change to BindPhoneFragment");
                bindPhoneFragment = new BindPhoneFragment();
                int bindPhoneId = ResourceUtil.getId(this, "jh_container_layout_main_frame");
                fragmentTransaction.replace(bindPhoneId, bindPhoneFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case 22:
                Logger.debug("change to AutoLoginFragment");
                autoLoginFragment = new AutoLoginFragment();
                int autoLoginId = ResourceUtil.getId(this, "jh_container_layout_main_frame");
                fragmentTransaction.replace(autoLoginId, autoLoginFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;


            case 23:
                Logger.debug("change to ScreenShotsFragment");
                screenShotsFragment = new SignUpPromptFragment();
                int screenShotsId = ResourceUtil.getId(this, "jh_container_layout_main_frame");
                fragmentTransaction.replace(screenShotsId, screenShotsFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case 24:
                Logger.debug("change to BulletinFragment");
                bulletinFragment = new BulletinFragment();
                int bulletinId = ResourceUtil.getId(this, "jh_container_layout_main_frame");
                fragmentTransaction.replace(bulletinId, bulletinFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case 25:
                StartSwitchFragment.setCallback(closeCallback);
                switchFragment = new StartSwitchFragment();
                int startSwitchId = ResourceUtil.getId(this, "jh_container_layout_main_frame");
                fragmentTransaction.replace(startSwitchId, switchFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWindow().getDecorView().getWidth();
        int height = getWindow().getDecorView().getHeight();
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (x <= 0 || y <= 0 || x >= width || y >= height) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onBackPressed() {
        Logger.error("ActivityContainer onBackPressed.......................");
        // Any back press clears the login guard, even when only a fragment is popped.
        loginShown = false;
        Logger.error("loginFragment != null && loginFragment.isVisible() = " + (loginFragment != null && loginFragment.isVisible()));
        Logger.error("quitFragment != null && quitFragment.isVisible() = " + (quitFragment != null && quitFragment.isVisible()));
        Logger.error("bindPhoneFragment != null && bindPhoneFragment.isVisible() = " + (bindPhoneFragment != null && bindPhoneFragment.isVisible()));

        // Login, quit, bind-phone, start-switch, bulletin and sign-up prompt are root screens: back
        // closes the whole container instead of popping a fragment.
        if ((loginFragment != null && loginFragment.isVisible())
                || (quitFragment != null && quitFragment.isVisible())
                || ((bindPhoneFragment != null && bindPhoneFragment.isVisible())
                || (switchFragment != null && switchFragment.isVisible()))
                || (bulletinFragment != null && bulletinFragment.isVisible())
                || (screenShotsFragment != null && screenShotsFragment.isVisible())) {
            Logger.error("loginCallback != null = " + (loginCallback != null && loginFragment.isVisible()));
            if (loginCallback != null && loginFragment.isVisible()) {
                // The in-progress flag is reset so login can start again.
                loginCallback.onFinished(Constants.User.LOGIN_CANCEL, null);
                Toast.makeText(this, "登录取消", Toast.LENGTH_SHORT).show();

                LoginFragment.setLoginInProgress(false);
            }
            finish();
        } else if ((autoLoginFragment == null || !autoLoginFragment.isVisible()) || AutoLoginFragment.isAutoLoginDone()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        loginShown = false;

        // closeCallback gets code 1 with an empty JSON object, but only when
        // setNotifyOnDestroy(true) was called. The flag is cleared first.
        if (closeCallback != null && notifyOnDestroy) {
            notifyOnDestroy = false;
            closeCallback.onFinished(1, new JSONObject());
        }
    }

    @Override
    public void onDone() {
        loginShown = false;
        onBackPressed();
    }

    /**
     * Returns the callback stored by the latest open(LOGIN) that got past the guard. It may still
     * be set after that login has ended.
     */
    public static ICallback getLoginCallback() {
        return loginCallback;
    }

    /**
     * Lets other code reset or set the guard that open(LOGIN) checks.
     */
    public static void setLoginShown(boolean shown) {
        loginShown = shown;
    }
}
