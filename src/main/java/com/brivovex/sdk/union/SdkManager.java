/*
 * Keeps the SDK's process-wide setup and device details. The first init call stores the launching
 * Activity, sets up SdkInfo, the device info provider and the local database, then starts three
 * asynchronous POST requests. These are a startup log, a one-time attribution log and a config
 * fetch that can switch on RateRule. The getters for channel, uuid and device values read static
 * fields that init assigns, so they depend on init having run first. The attribution log is gated
 * by a SharedPreferences flag that is set only after a successful reply, so it is sent again on
 * each start until one succeeds.
 */
package com.brivovex.sdk.union;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;

import com.talletra.apk.reader.ChannelReader;
import com.brivovex.sdk.union.common.AppVersionUtils;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.DeviceInfo;
import com.brivovex.sdk.union.common.DeviceInfoProvider;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.RateRule;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.database.DBOpenHelper;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.BulletinFragment;
import com.brivovex.sdk.union.ui.floatwidget.ScreenUtil;
import com.brivovex.sdk.union.ui.webview.WebUrls;
import com.brivovex.sdk.union.util.NetworkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkManager {
    /**
     * Set by init and never cleared; the null check on it is what makes init's setup run once, and
     * sendStartupLogs and getChannelId read it without a null check.
     */
    private static Activity initActivity;
    /**
     * Assigned in init; getUuid and the device getters dereference it, so they must not be called
     * before init.
     */
    private static DeviceInfoProvider deviceInfo;
    private static SdkInfo sdkInfo;
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static SdkManager instance = new SdkManager();
    private static String timeKey = "time";
    private static String appIdKey = "app_id";
    private static String signKey = "sign";
    private static String sdkTag = "YOUYUN";
    /**
     * Opened in sendStartupLogs; the attribution callback writes the entered flag through it after
     * that method has returned.
     */
    private SharedPreferences prefs;
    /**
     * Memoised channel id; getChannelId treats null or empty as not yet read and reads again.
     */
    private String cachedId;

    private SdkManager() {
    }

    public static SdkManager getInstance() {
        return instance;
    }


    /**
     * The null initActivity guard lets the setup below run once per process. The callback gets
     * INIT_OK at once and does not wait for the network requests, so RateRule may still be off
     * when it runs.
     */
    public void init(final Activity activity, ICallback initCallback) {
        if (initActivity == null) {
            Logger.info("union sdk init");
            Logger.info("version: 3.4.3");
            initActivity = activity;
            SdkInfo.getInstance().initSdk(activity);
            sdkInfo = SdkInfo.getInstance();
            deviceInfo = DeviceInfoProvider.getInstance(activity);
            // The returned database is not kept; the call only makes the helper open it now,
            // during init.
            new DBOpenHelper(activity).getWritableDatabase();
            // Both requests run asynchronously and rely on initActivity, sdkInfo and deviceInfo
            // being assigned above, so these lines must stay after them.
            fetchThirdLibConfig();
            sendStartupLogs();
            if (initCallback != null) {
                initCallback.onFinished(Constants.Init.INIT_OK, new JSONObject());
                // The bulletin fetch sits inside the callback check, so it is skipped when init is
                // called with a null callback.
                BulletinFragment.fetchBulletin(activity);
            }

        } else {
            // A later call keeps the first Activity, even if the caller passes a different one.
            Logger.debug("SDKManager init 不重复初始化");
        }
    }

    /**
     * Gathers device, network and screen values once, so the startup and attribution requests
     * carry the same values and the same time stamp.
     */
    private void sendStartupLogs() {
        // UnionSDK.initUserInfo writes last_user into this same file, so who is the previously
        // logged-in uid, or empty before any login.
        prefs = initActivity.getSharedPreferences("YuewanConfig", Context.MODE_PRIVATE);
        final String app_id = SdkInfo.getInstance().getAppKey();
        final String channel_id = getChannelId();
        final String device_id = DeviceInfo.getImei(initActivity);
        final String inip = NetworkUtil.getIpAddress();
        final String istablet = String.valueOf(DeviceInfo.isTablet(initActivity));
        final String mac = getMacAddress();
        final String network = NetworkUtil.getNetworkType(initActivity);
        final String op = DeviceInfo.getOperatorName(initActivity);
        final Point screenSize = ScreenUtil.getScreenSize(initActivity);
        // Formatted as x*y of the returned Point; for example, x 1080 and y 2340 give "1080*2340".
        final String resolution = screenSize.x + "*" + screenSize.y;
        final String bundleId = initActivity.getPackageName();
        final String deviceType = DeviceInfo.getModel();
        final String os = "android";
        final String osversion = DeviceInfo.getReleaseVersion();
        // Milliseconds since the epoch as a decimal string.
        final String time = String.valueOf(System.currentTimeMillis());
        final String who = prefs.getString("last_user", "");
        final String uuid = getUuid();
        final String androidid = DeviceInfo.getAndroidId(initActivity);

        // Fire-and-forget: success only logs and failure only prints the stack trace, so a lost
        // startup log is not retried in this process.
        OkHttpUtils
                .post()
                .url(Constants.URL.STARTUP_LOG)
                .addParams("appid", app_id)
                .addParams("channelid", channel_id)
                .addParams("device_id", device_id)
                .addParams("inip", inip)
                .addParams("istablet", istablet)
                .addParams("mac", mac)
                .addParams("network", network)
                .addParams("op", op)
                .addParams("resolution", resolution)
                .addParams("bundleid", bundleId)
                .addParams("devicetype", deviceType)
                .addParams("os", os)
                .addParams("osversion", osversion)
                .addParams("time", time)
                .addParams("what", "startup")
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
                        // onResponse receives an Object here, so the cast relies on the callback
                        // delivering the body as a String.
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                    }
                });

        // Attribution is sent until a reply with code 0 sets entered. A network error, a non-JSON
        // body or any other code leaves the flag false, so the request is sent again at the next
        // process start. It omits the resolution and who fields that the startup log sends.
        if (!prefs.getBoolean("entered", false)) {
            OkHttpUtils
                    .post()
                    .url(Constants.URL.ATTRIBUTE_LOG)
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
                    .addParams("what", "attribute")
                    .addParams("uuid", uuid)
                    .addParams("androidid", androidid)
                    .build()
                    .execute(new StringCallback() {
                        public void handleResponse(String response, int id) {
                            Logger.info("install success");

                            try {
                                JSONObject json = new JSONObject(response);
                                // optInt returns 0 when code is absent, so a JSON body with no
                                // code field also marks the attribution as done.
                                if (json.optInt("code") == 0) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("entered", true);
                                    // apply writes asynchronously and needs API 9 or later; commit
                                    // is the synchronous path for older releases.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                        editor.apply();
                                    } else {
                                        editor.commit();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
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
    }

    /**
     * Posts the app id and game version name and reads back which third-party libraries to turn
     * on; the reply is handled asynchronously, after init has already reported INIT_OK.
     */
    private void fetchThirdLibConfig() {
        OkHttpUtils
                .post()
                .url(WebUrls.showStatusUrl)
                .addParams("app_id", getAppId())
                .addParams("game_version", AppVersionUtils.getVersionName(initActivity))
                .build()
                .execute(new StringCallback() {
                    public void handleResponse(String responseString, int id) {
                        Logger.info("wxpay invoke:" + responseString);
                        JSONObject config;
                        try {
                            config = new JSONObject(responseString);
                            // Only ret 1 is read. A missing content or thirdLibs, or a bad
                            // price_scope, throws JSONException and stops the loop; a rule is
                            // enabled only once its price scope is set.
                            if (config.optInt("ret") == 1) {
                                JSONObject content = config.getJSONObject("content");
                                JSONArray thirdLibs = content.getJSONArray("thirdLibs");
                                for (int i = 0; i < thirdLibs.length(); i++) {
                                    JSONObject thirdLib = thirdLibs.getJSONObject(i);
                                    // Only a libs value of 1 has an effect; every other value
                                    // falls to default and is skipped, and the loop goes on to the
                                    // next entry.
                                    switch (thirdLib.getInt("libs")) {
                                        case 1:
                                            RateRule.holder.setRangeConfig(new JSONObject(thirdLib.optString("price_scope")));
                                            RateRule.holder.setEnabled(true);
                                            // optInt and optString return defaults when
                                            // sdk_unique_id or bundle_name is missing, so the init
                                            // call still runs with those defaults.
                                            RateRule.holder.initToutiaoSdk(thirdLib.optInt("sdk_unique_id"),thirdLib.optString("bundle_name"));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        Logger.error("error");
                    }
                });
    }


    public String getAppId() {
        return SdkInfo.getInstance().getAppKey();
    }

    public String getPaySign() {
        return SdkInfo.getInstance().getPaySign();
    }

    /**
     * Reads the channel through ChannelReader with "debug" as the second argument on first use,
     * then serves the cached value. This needs initActivity, so it must not be called before init.
     */
    public String getChannelId() {
        if (TextUtils.isEmpty(cachedId)) {
            cachedId = ChannelReader.getChannel(initActivity.getApplicationContext(), "debug");
        }

        return cachedId;
    }

    /**
     * deviceInfo is null until init has run.
     */
    public String getUuid(){
        return deviceInfo.getDeviceUuid();
    }

    /**
     * Returns exactly what getDeviceImei returns; both call deviceInfo.getImei.
     */
    public String getDeviceSerial() {
        return deviceInfo.getImei();
    }

    public String getDeviceImei() {
        return deviceInfo.getImei();
    }

    public String getDeviceModel() {
        return deviceInfo.getDeviceName();
    }

    public String getMacAddress() {
        return DeviceInfoProvider.getMacAddress();
    }

    public String getOsVersion() {
        return DeviceInfo.getReleaseVersion();
    }

    /**
     * The platform API level as a decimal string, for example a value of 28 gives "28".
     */
    public String getSdkIdString() {
        return ""+ DeviceInfo.getSdkInt();
    }

    /**
     * This literal matches the version logged in init, and the two must change together.
     */
    public String getSdkVersion() {
        return "3.4.3";
    }

    /**
     * Static, so UnionSDK can read the debug flag before the singleton's init has run.
     */
    public static boolean isDebugEnabled(Context context) {
        return SdkInfo.isDebugEnable(context);
    }
}
