/*
 * Serves as the game-facing entry point. init sets the screen orientation and logging and then
 * delegates to SdkManager. Later calls open login, sign-up, quit, pay and account-switch screens,
 * and each screen's result is forwarded to the caller's ICallback. Static fields hold the init,
 * login and float-widget Activities and the two account-switch callbacks. invokeAction, onPay and
 * onShowFloatWidget refuse to work while initContext is null. initUserInfo records the logged-in
 * user, posts a loggedin log and passes the uid to the TTSDK when RateRule is on, and the
 * lifecycle methods hide, show or remove the floating window.
 */
package com.brivovex.sdk.union;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.DeviceInfo;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.RateRule;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.iapi.TTSDK;
import com.brivovex.sdk.union.pay.PayManager;
import com.brivovex.sdk.union.ui.ActionType;
import com.brivovex.sdk.union.ui.ActivityContainer;
import com.brivovex.sdk.union.ui.WebActivityContainer;
import com.brivovex.sdk.union.ui.floatbutton.AccountActivity;
import com.brivovex.sdk.union.ui.floatwidget.FloatWindowSmallView;
import com.brivovex.sdk.union.ui.floatwidget.ScreenUtil;
import com.brivovex.sdk.union.util.NetworkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道SDK主要接口类
 *
 */
public class UnionSDK {
    private String uid;
    private String userName;
    /**
     * Filled with optLong, so a missing or non-numeric authorize_code leaves 0.
     */
    private long authorizeCode;
    private String userId;
    /**
     * Replaced on every init call, even a repeated one, while the rest of init runs only once.
     * onPause, onResume and initUserInfo call it when RateRule is on, so it must be non-null by
     * then.
     */
    private TTSDK ttSDK;

    /** 登录UI的上下文 **/
    private static Activity loginContext;
    /** 初始化的上下文 **/
    private static Activity initContext;
    /** 浮动图标的上下文 **/
    private static Activity floatContext;
    /** 浮动图标是否已经显示，防止重复显示 **/
    private static boolean floatWidgetShown = false;

    /**
     * Used by switchingAccount only when startSwitchingAccountCallback is null.
     */
    private static ICallback switchingAccountCallback;
    /**
     * When set, it takes priority over switchingAccountCallback in switchingAccount.
     */
    private static ICallback startSwitchingAccountCallback;

    private UnionSDK() {

    }

    public static UnionSDK getInstance() {
        return instance;
    }

    /**
     * Assigned during class initialisation, which completes before getInstance can run, so
     * getInstance never sees null.
     */
    private static final UnionSDK instance = new UnionSDK();

    public Activity getInitContext() {
        return initContext;
    }

    public Activity getLoginContext() {
        return loginContext;
    }

    public TTSDK getTTSDK() {
        return ttSDK;
    }

    public void init(final Activity activity, int orientation, final ICallback initCallback, final TTSDK ttsdk) {
        ttSDK = ttsdk;
        // Guards on initContext so that orientation, logging and SdkManager init happen once;
        // SdkManager keeps its own guard as well.
        if (initContext == null) {
            Logger.debug("UnionSDK init");
            initContext = activity;
            // Only the three sensor orientations are kept. Any other value, such as
            // SCREEN_ORIENTATION_PORTRAIT, is stored as sensor landscape.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                SdkInfo.getInstance().setOrientation(orientation);
            } else {
                SdkInfo.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

            // Logging is set before SdkManager.init runs, so the init messages follow the debug
            // flag.
            if (SdkManager.isDebugEnabled(activity)) {
                Logger.enableLogging();
            } else {
                Logger.disableLogging();
            }
            SdkManager.getInstance().init(activity, initCallback);
        } else {
            Logger.debug("UnionSDK init， 忽略重复初始化");
        }
    }

    public void setSwitchingAccountCallBack(final ICallback accountCallBack) {
        switchingAccountCallback = accountCallBack;
    }

    public void setStartSwitchingAccountCallback(final ICallback startSwitchingAccountCallback) {
        UnionSDK.startSwitchingAccountCallback = startSwitchingAccountCallback;
    }

    /**
     * Picks one of three paths. With a start-switch callback, it opens the START_SWITCH screen and
     * reports to that callback. Otherwise, with a switching callback, it opens the login web
     * screen unless one is already showing. With neither callback set, it only shows a toast.
     */
    public void switchingAccount(final Activity activity) {
        if (startSwitchingAccountCallback != null) {
            ActivityContainer.open(activity, ActionType.START_SWITCH, null, new ICallback() {
                @Override
                public void onFinished(int resultCode, JSONObject jsonResult) {
                    startSwitchingAccountCallback.onFinished(resultCode, jsonResult);
                }
            });
        } else if (switchingAccountCallback != null) {
            if (!WebActivityContainer.isLoginShowing()) {
                // Set to true before the launch; this method never sets it back.
                AccountActivity.switchingAccount = true;
                WebActivityContainer.launch(activity, ActionType.LOGIN, null, new ICallback() {
                    @Override
                    public void onFinished(int resultCode, JSONObject jsonResult) {
                        if (resultCode == Constants.User.LOGIN_SUCCESS) {
                            try {
                                // authorize_code uses optLong, but user_name and uid use
                                // getString. A missing user_name therefore throws before uid is
                                // assigned, uid keeps its old value, and the callback below still
                                // runs.
                                authorizeCode = jsonResult.optLong("authorize_code");
                                userName = jsonResult.getString("user_name");
                                uid = jsonResult.getString("uid");
                                Logger.info("authorize_code: " + authorizeCode);
                                Logger.info("user_id:" + uid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Called for every result code, not only LOGIN_SUCCESS, and is given the
                        // raw JSON result.
                        switchingAccountCallback.onFinished(resultCode, jsonResult);
                    }
                });

                // Set after the launch; while it stays true, further login or switch calls only
                // log and report nothing to their callback.
                WebActivityContainer.setLoginShowing(true);

            } else {
                Logger.debug("invoke Login, not show ui");
            }
        } else {
            Toast.makeText(activity, "调用登录失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads initContext, so this must be called after init. The uid saved as last_user becomes the
     * who field of SdkManager's next startup log.
     */
    public void initUserInfo(String tempAccessToken, String tempUid, String tempAuthorizeCode) {
        SharedPreferences prefs = initContext.getSharedPreferences("YuewanConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_user", tempUid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }

        // The log is sent with tempUid before the user object is updated, so it does not depend on
        // the fields set below.
        sendLoggedInLog(tempUid);
        final UserInfo userInfo = UserManager.getInstance().getCurrentUser();
        userInfo.setAuthorizeCode(tempAuthorizeCode);
        userInfo.setAccessToken(tempAccessToken);
        userInfo.setUid(tempUid);

        // RateRule is switched on only when SdkManager's config reply contains a libs 1 entry, so
        // a login before that reply arrives skips the TTSDK calls.
        if (RateRule.holder.isEnabled()) {
            UnionSDK.getInstance().getTTSDK().setUserUniqueID(tempUid);
            UnionSDK.getInstance().getTTSDK().login("account", true);
        }
    }

    /**
     * Posts the loggedin event with who set to the new uid. It uses SdkManager's channel id and
     * uuid, which both need SdkManager to have been initialised.
     */
    private void sendLoggedInLog(final String who) {
        final String app_id = SdkInfo.getInstance().getAppKey();
        final String channel_id = SdkManager.getInstance().getChannelId();
        final String device_id = DeviceInfo.getImei(initContext);
        final String inip = NetworkUtil.getIpAddress();
        final String istablet = String.valueOf(DeviceInfo.isTablet(initContext));
        final String mac = SdkManager.getInstance().getMacAddress();
        final String network = NetworkUtil.getNetworkType(initContext);
        final String op = DeviceInfo.getOperatorName(initContext);
        final Point screenSize = ScreenUtil.getScreenSize(initContext);
        final String resolution = screenSize.x + "*" + screenSize.y;
        final String bundleId = initContext.getPackageName();
        final String deviceType = DeviceInfo.getModel();
        final String os = "android";
        final String osversion = DeviceInfo.getReleaseVersion();
        final String time = String.valueOf(System.currentTimeMillis());

        final String uuid = SdkManager.getInstance().getUuid();
        final String androidid = DeviceInfo.getAndroidId(initContext);

        // Fire-and-forget, like the startup log: errors only print a stack trace and nothing is
        // retried.
        OkHttpUtils
                .post()
                .url(Constants.URL.LOGGEDIN_LOG)
                .addParams("appid", app_id)
                .addParams("channelid", channel_id)
                .addParams("device_id", device_id)
                .addParams("inip", inip)
                .addParams("istablet", istablet)
                .addParams("mac", mac)
                .addParams("network", network)
                .addParams("op", op)
                .addParams("bundleid", bundleId)
                .addParams("devicetype", deviceType)
                .addParams("os", os)
                .addParams("osversion", osversion)
                .addParams("time", time)
                .addParams("what", "loggedin")
                .addParams("who", who)
                .addParams("uuid", uuid)
                .addParams("androidid", androidid)
                .build()
                .execute(new StringCallback() {
                    public void handleResponse(String response, int id) {
                        Logger.info("start success");
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                    }
                });


    }

    /**
     * QUIT is the only action allowed before init; every other action without init shows a toast
     * and returns without calling resultCallback.
     */
    public void invokeAction(Activity activity, int action, Bundle extras, final ICallback resultCallback) {
        if (null == initContext && action != ActionType.QUIT) {
            Toast.makeText(activity, "请先初始化", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (action) {
            case ActionType.LOGIN:
                // Stored even when the login screen is already showing and nothing launches, so
                // getLoginContext returns the latest caller.
                loginContext = activity;
                Logger.debug("invoke Login");

                // Allows only one login screen at a time. A repeated call while one is showing
                // never calls resultCallback.
                if (!WebActivityContainer.isLoginShowing()) {
                    Logger.debug("invoke Login, show ui");
                    WebActivityContainer.launch(activity, action, extras, new ICallback() {
                        @Override
                        public void onFinished(int resultCode, JSONObject jsonResult) {
                            if (resultCode == Constants.User.LOGIN_SUCCESS) {
                                try {
                                    authorizeCode = jsonResult.optLong("authorize_code");
                                    userName = jsonResult.getString("user_name");
                                    uid = jsonResult.getString("uid");
                                    Logger.info("login sucess:" + jsonResult);

                                    Logger.info("authorize_code: " + authorizeCode + "username:" + userName);
                                    Logger.info("user_id:" + uid);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // resultCallback is called without a null check, so callers of LOGIN,
                            // SIGN_UP and QUIT must pass one.
                            resultCallback.onFinished(resultCode, jsonResult);
                        }
                    });

                    WebActivityContainer.setLoginShowing(true);

                } else {
                    Logger.debug("invoke Login, not show ui");
                }
                break;
            case ActionType.SIGN_UP:
                ActivityContainer.open(activity, action, extras, new ICallback() {
                    @Override
                    public void onFinished(int resultCode, JSONObject jsonResult) {
                        resultCallback.onFinished(resultCode, jsonResult);
                    }
                });
                break;
            case ActionType.QUIT:
                ActivityContainer.open(activity, action, extras, new ICallback() {
                    @Override
                    public void onFinished(int resultCode, JSONObject jsonResult) {
                        resultCallback.onFinished(resultCode, jsonResult);
                    }
                });
                break;
            default:
                // Other actions pass resultCallback straight through; SIGN_UP and QUIT wrap it with
                // the same result.
                ActivityContainer.open(activity, action, extras, resultCallback);
                break;
        }
    }

    /**
     * Both modes require init. Debug mode first lists two pay modes and passes the chosen item
     * index, 0 or 1, to startWebPay, while release mode always passes 0.
     */
    public void onPay(final Activity activity, final HashMap<String, Object> payParams, final ICallback payCallback) {
        Logger.debug("UnionSDK onPay");
        if (SdkInfo.getDebug()) {

            // 开发调试模式
            final String[] payModes = {"WEB版", "Activity版"};
            if (initContext != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setItems(payModes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // item is the position of the tapped label in payModes, so the first label
                        // sends 0 and the second sends 1.
                        PayManager.getInstance().startWebPay(activity, payParams, payCallback, item);
                        dialog.dismiss();
                    }
                }).show();
            } else {
                Toast.makeText(activity, "请先初始化", Toast.LENGTH_SHORT).show();
            }

        } else {
            if (initContext != null) {
                PayManager.getInstance().startWebPay(activity, payParams, payCallback, 0);
            } else {
                Toast.makeText(activity, "请先初始化", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Only logs; no request codes or results are handled here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.debug("UnionSDK onActivityResult");
    }


    /**
     * floatWidgetShown is set before the window is added, so a second call does nothing. If adding
     * throws, the catch clears the flag so a later call can try again.
     */
    public void onShowFloatWidget(Activity activity) {
        Logger.info("onShowFloatWidget");
        try {
            if (initContext != null) {
                if (!floatWidgetShown) {
                    floatContext = activity;
                    floatWidgetShown = true;
                    FloatWindowSmallView.addFloatWindow(activity);
                }
            } else {
                Toast.makeText(activity, "请先初始化", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            floatWidgetShown = false;
            Logger.error("UnionSDK.java, Floatwidget Load Fail\n" + e.getMessage());
        }
    }

    /**
     * Clears the flag before removing the window, so onShowFloatWidget can add it again even if
     * the removal throws.
     */
    public void onCloseFloatWidget() {
        floatWidgetShown = false;
        try {
            FloatWindowSmallView.removeFloatWindow();
        } catch (Exception e) {
            Logger.error("UnionSDK.java, Floatwidget Close Fail\n" + e.getMessage());
        }
    }

    public void initRoleInfo(HashMap<String, Object> roleInfo) {

    }

    public void updateRoleInfo(HashMap<String, Object> roleInfo) {

    }

    /**
     * Hides the window and its popup but keeps the window added. The TTSDK is only told when
     * RateRule is on, and ttSDK must have been set by init by then.
     */
    public void onPause(Activity activity) {
        Logger.debug("UnionSDK onPause");
        FloatWindowSmallView.hideFloatWindow();
        FloatWindowSmallView.dismissPopupWindow();

        if (RateRule.holder.isEnabled()) {
            ttSDK.onPause(activity);
        }

    }

    public void onResume(Activity activity) {
        Logger.debug("UnionSDK onResume");
        // Shows the window that onPause and onStop hid; after onDestroy removes it,
        // onShowFloatWidget adds it again.
        FloatWindowSmallView.showFloatWindow();
        if (RateRule.holder.isEnabled()) {
            ttSDK.onResume(activity);
        }
    }

    /**
     * Hides the window the same way as onPause but forwards nothing to the TTSDK.
     */
    public void onStop(Activity activity) {
        Logger.debug("UnionSDK onStop");
        FloatWindowSmallView.hideFloatWindow();
        FloatWindowSmallView.dismissPopupWindow();
    }

    /**
     * Removes the window and clears floatWidgetShown, unlike onPause and onStop, which only hide
     * it. Removal here has no try/catch, so an exception from it reaches the caller.
     */
    public void onDestroy(Activity activity) {
        Logger.debug("UnionSDK onDestroy");
        floatWidgetShown = false;
        FloatWindowSmallView.removeFloatWindow();
        FloatWindowSmallView.dismissPopupWindow();
    }

}
