/*
 * Runs the SDK's account operations against the server: login, sign-up, quick sign-up, SMS code
 * request and check, password reset and change, phone binding and the bound-phone check. Most
 * public methods send a form POST through OkHttpUtils and return nothing; the result arrives later
 * through ICallback.onFinished as a status constant plus a JSONObject. Signed requests hash a
 * "key=value&..." string built from the same values they post and send the digest as "sign". Most
 * responses count as success only when their "ret" field is 1. A successful sign-up stores the new
 * user id in the shared userId field and fires a registration report before the caller's callback
 * runs.
 */
package com.brivovex.sdk.union.account;

import android.app.Activity;
import android.text.TextUtils;

import com.brivovex.sdk.union.SdkManager;
import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.DeviceInfo;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.webview.WebUrls;
import com.brivovex.sdk.union.util.NetworkUtil;
import com.brivovex.sdk.union.util.ParamJsonUtil;
import com.brivovex.sdk.union.util.SignUtil;
import com.brivovex.sdk.union.util.Time;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the state shared by the request methods: the last signed-up user id and the
 * Activity used for device lookups.
 */
public class AccountApi {

    /**
     * Written only by a successful sign-up response, then passed on to reportRegistration; it
     * keeps the most recent value across calls.
     */
    private String userId;
    /**
     * Filled when the singleton is built, which happens once when the class is first loaded. It
     * therefore holds whatever UnionSDK returned at that moment. reportRegistration reads it for
     * package name, network, operator and device ids.
     */
    Activity context = UnionSDK.getInstance().getInitContext();

    /**
     * Created eagerly in the static initializer, so the context field above is read on first use
     * of this class.
     */
    private static AccountApi instance = new AccountApi();

    private AccountApi() {

    }

    /**
     * Always returns the single eager instance; no locking is needed because static initialization
     * runs once.
     */
    public static AccountApi getInstance() {
        return instance;
    }

    /**
     * username is final because the anonymous callback reads it after the request completes;
     * password is only used before the request is sent.
     */
    public void login(final String username, String password, final ICallback callback) {
        String jhappid = SdkManager.getInstance().getAppId();
        String jhchannel = SdkManager.getInstance().getChannelId();
        // One timestamp value feeds both the signed string and the posted "time" parameter; the
        // two must match for the signature to line up.
        String timeStr = Time.unixTime();
        // The string that gets signed uses raw, unencoded values in this exact key order. Changing
        // the order or a value here without changing the posted parameters changes the sign.
        String message = "jh_app_id=" + jhappid + "&jh_channel=" + jhchannel + "&password=" + password
                + "&user_name=" + username + "&time=" + timeStr;
        String sign = SignUtil.sign(message);
        Logger.info("sign: " + sign);

        Logger.info("login url:" + Constants.URL.LOGIN);
        // Asynchronous: login returns at once, and exactly one of onError or onResponse later
        // calls the callback.
        OkHttpUtils.post()//
                .url(Constants.URL.LOGIN)
                .addParams("jh_app_id", jhappid)
                .addParams("user_name", username)
                .addParams("jh_channel", jhchannel)
                .addParams("password", password)
                .addParams("time", timeStr)
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        // A transport failure always maps to LOGIN_FAIL, with a fixed message
                        // built by buildMessage.
                        callback.onFinished(Constants.User.LOGIN_FAIL, buildMessage("网络异常"));
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        parseResponse(response, id);
                    }

                    public void parseResponse(String response, int id) {
                        Logger.info("GAMESDK okhttp json response: " + response);
                        try {
                            JSONObject json = new JSONObject(response);
                            // A missing "ret" falls back to 0, so a reply without it takes the
                            // failure branch.
                            int ret = json.optInt("ret", 0);

                            if (ret == 1) {
                                // getString throws if "content" is absent even when ret is 1; the
                                // catch below then reports LOGIN_FAIL.
                                String authorizeCode = json.getString("content");

                                // The server's "content" is treated as an authorization code and
                                // wrapped together with the username by
                                // UserInfo.buildAuthorizeJson.
                                callback.onFinished(Constants.User.LOGIN_SUCCESS, UserInfo.buildAuthorizeJson(username, authorizeCode));
                            } else {
                                JSONObject msg = new JSONObject();
                                // Uses the server's "msg" when present, otherwise a fixed fallback
                                // text.
                                msg.put("msg", json.optString("msg", "~登录失败~喵"));
                                callback.onFinished(Constants.User.LOGIN_FAIL, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("parser server response json exception, error="
                                    + e.getMessage());
                            // Covers unparseable bodies and missing fields alike; the caller only
                            // sees LOGIN_FAIL with a generic message.
                            callback.onFinished(Constants.User.LOGIN_FAIL, buildMessage("登录失败"));
                        }
                    }
                });
    }

    /**
     * Always returns an object that has a "msg" key. A null or empty argument gives ""
     * (TextUtils.isEmpty treats both as empty). For example, buildMessage(null) yields {"msg":""}.
     */
    public JSONObject buildMessage(String message) {

        JSONObject msg = new JSONObject();
        try {
            // Writing "" first guarantees the key exists even when the argument is skipped below.
            msg.put("msg", "");
            if (!TextUtils.isEmpty(message)) {
                msg.put("msg", message);
            }
        } catch (Exception ignored) {
        }
        return msg;
    }


    /**
     * Registers an account and sends a device description in extra_data. On success it reports the
     * registration and returns user_name, password and uid.
     */
    public void signUp(final String username, final String password, final ICallback callback) {

        String jhappid = SdkManager.getInstance().getAppId();
        String jhchannel = SdkManager.getInstance().getChannelId();
        String timeStr = Time.unixTime();
        // Device fields gathered from SdkManager; the sorted JSON of this map becomes extra_data.
        HashMap<String, Object> mapExtra = new HashMap<String, Object>();
        mapExtra.put("android_sdk_level", SdkManager.getInstance().getSdkIdString());
        mapExtra.put("android_version", SdkManager.getInstance().getOsVersion());
        mapExtra.put("device_id", SdkManager.getInstance().getUuid());
        mapExtra.put("device_name", SdkManager.getInstance().getDeviceModel());
        mapExtra.put("imei", SdkManager.getInstance().getDeviceSerial());
        mapExtra.put("ip_addr", NetworkUtil.getIpAddress());
        mapExtra.put("os", "Android");
        mapExtra.put("jh_channel", SdkManager.getInstance().getChannelId());
        mapExtra.put("sdk_version", SdkManager.getInstance().getSdkVersion());

        // Serialized once for the posted parameter. The signed string below serializes the same
        // map again, so both carry identical JSON only if toSortedJson is deterministic for one
        // map.
        String extra = ParamJsonUtil.toSortedJson(mapExtra);

        Logger.debug("GAMESDK extra: " + extra);
        Logger.debug("GAMESDK map2JsonString: " + ParamJsonUtil.toSortedJson(mapExtra));

        // The key order is alphabetical: extra_data, jh_app_id, jh_channel, jh_sign, password,
        // time, user_name. The jh_sign pair is part of the hashed text but is never posted.
        // extra_data, app id, channel and time are URL-encoded here while password and username
        // are not.
        String message = null;
        try {
            // UTF-8 support is required on every Java platform, so the catch below does not fire
            // in practice. If it did, message would stay null and be handed to SignUtil.sign
            // unchanged.
            message = "extra_data=" + URLEncoder.encode(ParamJsonUtil.toSortedJson(mapExtra), "UTF-8") + "&jh_app_id=" + URLEncoder.encode(jhappid, "UTF-8")
                    + "&jh_channel=" + URLEncoder.encode(jhchannel, "UTF-8") + "&jh_sign=YOUR_SIGN_KEY&password=" + password
                    + "&time=" + URLEncoder.encode(timeStr, "UTF-8") + "&user_name=" + username;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String sign = SignUtil.sign(message);


        // The posted extra_data is the plain JSON; only the signed copy was URL-encoded.
        OkHttpUtils.post()//
                .url(Constants.URL.SIGN_UP)
                .addParams("jh_app_id", jhappid)
                .addParams("jh_channel", jhchannel)
                .addParams("extra_data", extra)
                .addParams("user_name", username)
                .addParams("password", password)
                .addParams("time", timeStr)
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {

                    public void onError(Call call, Exception e, int id) {

                        Logger.debug("GAMESDK sign up request fail. \n\nerror: " + e);

                        // Network errors report SIGN_UP_FAIL with an empty object, so callers get
                        // no "msg" key here.
                        callback.onFinished(Constants.User.SIGN_UP_FAIL, new JSONObject());
                    }

                    public void onResponse(String response, int id) {

                        parseResponse(response, id);
                    }

                    public void parseResponse(String response, int id) {

                        Logger.info("signup server response: " + response);
                        try {
                            JSONObject json = new JSONObject(response);

                            // Same rule as login: a missing "ret" reads as 0, which means failure.
                            int ret = json.optInt("ret", 0);

                            if (ret == 1) {
                                // On success the payload is the nested "msg" object rather than
                                // "content". getJSONObject throws if it is absent or not an
                                // object, which ends in the catch.
                                JSONObject msgdata = json.getJSONObject("msg");

                                // Stored on the singleton before reporting, so later code sees the
                                // latest registered id.
                                userId = msgdata.getString("user_id");

                                // 报日志
                                reportRegistration(userId);
                                // The registration report above is fire-and-forget; this callback
                                // does not wait for it to finish.
                                JSONObject msgJson = new JSONObject();
                                msgJson.put("user_name", username);
                                msgJson.put("password", password);
                                msgJson.put("uid", userId);
                                Logger.info("GAMESDK user_name: " + username);
                                Logger.info("sign reyun userid:" + userId);
                                callback.onFinished(Constants.User.SIGN_UP_SUCCESS, msgJson);
                            } else {
                                JSONObject msg = new JSONObject();
                                // The server's text is used when present; otherwise a fixed
                                // fallback message.
                                msg.put("msg", json.optString("msg", "注册失败"));
                                callback.onFinished(Constants.User.SIGN_UP_FAIL, msg);
                            }
                        } catch (Exception e) {
                            Logger.debug("GAMESDK sign up parse server json data exception, error="
                                    + e.getMessage());
                            e.printStackTrace();
                            // Parse failures also report an empty object, the same as network
                            // errors.
                            callback.onFinished(Constants.User.SIGN_UP_FAIL, new JSONObject());
                        }
                    }
                });


    }

    /**
     * Posts a "reged" event with device and network details and the new user id as "who". The
     * response is only logged and failures are only printed, so the caller never learns the
     * outcome.
     */
    private void reportRegistration(String who) {
        String appKey = SdkInfo.getInstance().getAppKey();
        String channelId = SdkManager.getInstance().getChannelId();
        // Every context-based lookup here depends on the Activity captured in the context field;
        // getPackageName below needs it to be non-null.
        String deviceId = DeviceInfo.getImei(context);
        String ip = NetworkUtil.getIpAddress();
        String isTablet = String.valueOf(DeviceInfo.isTablet(context));
        String macAddress = SdkManager.getInstance().getMacAddress();
        String network = NetworkUtil.getNetworkType(context);
        String operator = DeviceInfo.getOperatorName(context);

        String packageName = context.getPackageName();
        String deviceModel = DeviceInfo.getModel();
        String osVersion = DeviceInfo.getReleaseVersion();
        // Milliseconds since the epoch, taken from System.currentTimeMillis rather than
        // Time.unixTime like the other requests.
        String time = String.valueOf(System.currentTimeMillis());
        String uuid = SdkManager.getInstance().getUuid();
        String androidId = DeviceInfo.getAndroidId(context);
        String what = "reged";
        String os = "android";

        OkHttpUtils.post()//
                .url(Constants.URL.REGED_LOG)
                .addParams("appid", appKey)
                .addParams("channelid", channelId)
                .addParams("device_id", deviceId)
                .addParams("inip", ip)
                .addParams("istablet", isTablet)
                .addParams("mac", macAddress)
                .addParams("network", network)
                .addParams("op", operator)
                .addParams("bundleid", packageName)
                .addParams("devicetype", deviceModel)
                .addParams("os", os)
                .addParams("osversion", osVersion)
                .addParams("time", time)
                .addParams("what", what)
                .addParams("who", who)//who = user_id
                .addParams("uuid", uuid)
                .addParams("androidid", androidId)
                .build()
                .execute(new StringCallback() {

                    // Errors are printed and otherwise dropped; no retry is attempted.
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                    }

                    public void onResponse(String response, int id) {
                        parseResponse(response, id);
                    }

                    public void parseResponse(String response, int id) {
                        Logger.info("start success");
                    }
                });
    }

    /**
     * Asks the server to generate an account for this device. The callback receives user_name and
     * password split from the server's reply.
     */
    public void fetchQuickSignUp(final ICallback callback) {

        String jhappid = SdkManager.getInstance().getAppId();
        String jhchannel = SdkManager.getInstance().getChannelId();
        String timeStr = Time.unixTime();

        // Same device fields as signUp, but built directly as a JSONObject, so key order follows
        // JSONObject.toString rather than a sorted map.
        JSONObject dataParams = new JSONObject();// 用户的机型信息
        try {
            dataParams.put("android_sdk_level", SdkManager.getInstance().getSdkIdString());
            dataParams.put("android_version", SdkManager.getInstance().getOsVersion());
            dataParams.put("device_id", SdkManager.getInstance().getUuid());
            dataParams.put("device_name", SdkManager.getInstance().getDeviceModel());
            dataParams.put("imei", SdkManager.getInstance().getDeviceSerial());
            dataParams.put("ip_addr", NetworkUtil.getIpAddress());
            dataParams.put("os", "Android");
            dataParams.put("jh_channel", SdkManager.getInstance().getChannelId());
            dataParams.put("sdk_version", SdkManager.getInstance().getSdkVersion());
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns without ever invoking the callback, so a caller waiting on it gets no result
            // in this case.
            return;
        }

        // This exact string is both URL-encoded into the signed text and posted raw as extra_data.
        String extraData = dataParams.toString();

        String message = null;
        try {
            // Alphabetical key order as in signUp, but with no user or password fields. The
            // jh_sign pair is hashed but not posted.
            message = "extra_data=" + URLEncoder.encode(extraData, "UTF-8") + "&jh_app_id=" + URLEncoder.encode(jhappid, "UTF-8")
                    + "&jh_channel=" + URLEncoder.encode(jhchannel, "UTF-8") + "&jh_sign=YOUR_SIGN_KEY"
                    + "&time=" + URLEncoder.encode(timeStr, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String sign = SignUtil.sign(message);

        Logger.debug("" + Constants.URL.GET_QUICK_SIGN_UP_INFO);


        // Posts only app id, channel, extra_data, time and sign.
        OkHttpUtils.post()
                .url(Constants.URL.GET_QUICK_SIGN_UP_INFO)
                .addParams("jh_app_id", jhappid)
                .addParams("jh_channel", jhchannel)
                .addParams("extra_data", extraData)
                .addParams("time", timeStr)
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {

                    public void onError(Call call, Exception e, int id) {

                        Logger.debug("GAMESDK sign up request fail. \n\nerror: " + e);

                        JSONObject msg = new JSONObject();
                        try {
                            msg.put("msg", "网络异常");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        // Network failure is reported with the sign-up failure code, just like a
                        // rejected quick sign-up.
                        callback.onFinished(Constants.User.SIGN_UP_FAIL, msg);
                    }

                    public void onResponse(String response, int id) {

                        parseResponse(response, id);
                    }

                    public void parseResponse(String response, int id) {
                        Logger.debug("GAMESDK server response: " + response);

                        try {
                            JSONObject json = new JSONObject(response);

                            int ret = json.optInt("ret", 0);

                            if (ret == 1) {
                                // getString throws when "content" is missing, which lands in the
                                // catch and reports SIGN_UP_FAIL.
                                String content = json.getString("content");
                                // 服务器返回 "用户名|密码"
                                String[] arr = content.split("\\|");
                                // The pipe is escaped because split takes a regex. For example,
                                // "guest01|abc123" gives username "guest01" and password "abc123".
                                // A content with no pipe has one element, so arr[1] throws and the
                                // catch reports the exception text.
                                String username = arr[0];
                                String password = arr[1];

                                JSONObject msgJson = new JSONObject();
                                msgJson.put("user_name", username);
                                msgJson.put("password", password);
                                Logger.info("GAMESDK user_name: " + username);

                                // The success payload has no uid, unlike signUp's; it also
                                // triggers no registration report.
                                callback.onFinished(Constants.User.SIGN_UP_SUCCESS, msgJson);
                            } else {
                                JSONObject msg = new JSONObject();
                                msg.put("msg", json.optString("msg", "木有加载粗来"));
                                callback.onFinished(Constants.User.SIGN_UP_FAIL, msg);
                            }
                        } catch (Exception e) {
                            Logger.debug("GAMESDK sign up parse server json data exception, error="
                                    + e.getMessage());
                            e.printStackTrace();
                            JSONObject msg = new JSONObject();
                            try {
                                msg.put("msg", e.getMessage());
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            // The catch passes e.getMessage() as "msg". For exceptions with no
                            // message, put stores a null value, which removes the key.
                            callback.onFinished(Constants.User.SIGN_UP_FAIL, msg);
                        }
                    }
                });
    }

    /**
     * Uses the fixed app id "999" instead of SdkManager's id, both in the signed text and the
     * posted field. type is forwarded unchanged and tells the server which kind of code is
     * requested.
     */
    public void requestSmsCode(String mobile, String type, final ICallback callback) {

        String timeStr = Time.unixTime();

        String message = null;
        try {
            // Encoding "999" leaves it unchanged. mobile, type and timeStr go into the signed text
            // raw, and jh_sign sits between type and time.
            message = "jh_app_id=" + URLEncoder.encode("999", "UTF-8") + "&tel_num=" + mobile
                    + "&type=" + type + "&jh_sign=YOUR_SIGN_KEY&time=" + timeStr;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // As in the other methods, a failed encoding leaves message null before it is signed.
        String sign = SignUtil.sign(message);

        Logger.info("GAMESDK sign: " + sign);

        // Posted parameters mirror the signed ones except jh_sign.
        OkHttpUtils.post()
                .url(Constants.URL.SEND_CODE)
                .addParams("jh_app_id", "999")
                .addParams("tel_num", mobile)
                .addParams("type", type)
                .addParams("time", timeStr)
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {

                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();

                        JSONObject msg = new JSONObject();
                        try {
                            msg.put("msg", "网络出错");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        callback.onFinished(Constants.User.NET_WORK_REQUEST_FAIL, msg);
                    }

                    public void onResponse(String response, int id) {
                        parseResponse(response, id);
                    }

                    // Three outcomes reach the caller: SEND_SMS_CODE_SUCCESS, SEND_SMS_CODE_FAIL,
                    // or Constants.INTERNAL_ERROR when the body can't be parsed.
                    public void parseResponse(String response, int id) {
                        Logger.info("GAMESDK requestSMSCode, server response: " + response);
                        try {
                            JSONObject json = new JSONObject(response);
                            int ret = json.optInt("ret", 0);

                            JSONObject msg = new JSONObject();
                            // On success the object carries "sms_code" instead of "msg". optString
                            // gives "" if "content" is missing, so success can come with an empty
                            // code.
                            if (ret == 1) {
                                // 获取验证码接口，返回的是当前手机号对应的验证码
                                msg.put("sms_code", json.optString("content"));
                                callback.onFinished(Constants.User.SEND_SMS_CODE_SUCCESS, msg);
                            } else {
                                msg.put("msg", json.optString("msg", "木有拿到验证码~"));
                                callback.onFinished(Constants.User.SEND_SMS_CODE_FAIL, msg);
                            }
                        } catch (Exception e) {
                            JSONObject msg = new JSONObject();
                            try {
                                msg.put("msg", "未知错误");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            // Parse failures use the shared INTERNAL_ERROR code rather than an
                            // SMS-specific one.
                            callback.onFinished(Constants.INTERNAL_ERROR, msg);
                        }
                    }
                });
    }

    /**
     * Checks a phone/code pair with the server. Success carries an empty JSONObject, and failures
     * carry "msg".
     */
    public void validateSmsCode(String mobile, String code, final ICallback callback) {

        String timeStr = Time.unixTime();
        String message = null;
        try {
            // Signed order is code, jh_app_id, tel_num, jh_sign, time. code and mobile are raw and
            // time is encoded.
            message = "code=" + code + "&jh_app_id=" + URLEncoder.encode("999", "UTF-8") + "&tel_num=" + mobile
                    + "&jh_sign=YOUR_SIGN_KEY&time=" + URLEncoder.encode(timeStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The same timeStr is posted below; its encoding above only affects the hashed text.
        String sign = SignUtil.sign(message);

        Logger.info("GAMESDKsign: " + sign);

        OkHttpUtils.post()
                .url(Constants.URL.VALIDATE_SMS_CODE)
                .addParams("jh_app_id", "999")
                .addParams("code", code)
                .addParams("tel_num", mobile)
                .addParams("time", timeStr)
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {

                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();

                        JSONObject msg = new JSONObject();
                        try {
                            msg.put("msg", "网络错误");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        callback.onFinished(Constants.User.NET_WORK_REQUEST_FAIL, msg);
                    }

                    public void onResponse(String response, int id) {
                        parseResponse(response, id);
                    }

                    public void parseResponse(String response, int id) {
                        Logger.info("GAMESDK validateSMSCode, response: " + response);
                        try {
                            JSONObject json = new JSONObject(response);
                            int ret = json.optInt("ret", 0);

                            if (ret == 1) {
                                // Callers should not expect any fields on success.
                                callback.onFinished(Constants.User.VALIDATE_SMS_CODE_SUCCESS, new JSONObject());
                            } else {
                                JSONObject msg = new JSONObject();
                                msg.put("msg", json.optString("msg", "验证码不对啊~"));
                                callback.onFinished(Constants.User.VALIDATE_SMS_CODE_FAIL, msg);
                            }
                        } catch (Exception e) {
                            JSONObject msg = new JSONObject();
                            try {
                                msg.put("msg", e.getMessage());
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            callback.onFinished(Constants.INTERNAL_ERROR, msg);
                        }
                    }
                });
    }

    /**
     * Sets a new password for the account tied to mobile, proven by an SMS code. Uses the fixed
     * "999" app id like the other SMS calls.
     */
    public void resetPassword(String mobile, String code, String password, final ICallback callback) {

        String timeStr = Time.unixTime();
        String message = null;
        try {
            // Signed order is code, jh_app_id, tel_num, password, jh_sign, time. The password is
            // included raw.
            message = "code=" + code + "&jh_app_id=" + URLEncoder.encode("999", "UTF-8")
                    + "&tel_num=" + mobile + "&password=" + password
                    + "&jh_sign=YOUR_SIGN_KEY&time=" + URLEncoder.encode(timeStr, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String sign = SignUtil.sign(message);

        Logger.info("GAMESDK sign: " + sign);

        OkHttpUtils.post()
                .url(Constants.URL.RESET_PWD)
                .addParams("jh_app_id", "999")
                .addParams("code", code)
                .addParams("password", password)
                .addParams("tel_num", mobile)
                .addParams("time", timeStr)
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {

                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        JSONObject msg = new JSONObject();
                        try {
                            msg.put("msg", "网络错误");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        callback.onFinished(Constants.User.NET_WORK_REQUEST_FAIL, msg);
                    }

                    public void onResponse(String response, int id) {
                        parseResponse(response, id);
                    }

                    public void parseResponse(String response, int id) {
                        Logger.info("GAMESDKresetPassword, response: " + response);

                        try {
                            JSONObject json = new JSONObject(response);
                            int ret = json.optInt("ret", 0);

                            // Success returns an empty object; failures return the server's "msg"
                            // or a fixed fallback.
                            if (ret == 1) {
                                callback.onFinished(Constants.User.RESET_PASSWORD_SUCCESS, new JSONObject());
                            } else {
                                JSONObject msg = new JSONObject();
                                msg.put("msg", json.optString("msg", "重置密码粗错啦~"));
                                callback.onFinished(Constants.User.RESET_PASSWORD_FAIL, msg);
                            }
                        } catch (Exception e) {
                            JSONObject msg = new JSONObject();
                            try {
                                msg.put("msg", e.getMessage());
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            callback.onFinished(Constants.INTERNAL_ERROR, msg);
                        }
                    }
                });
    }

    /**
     * Changes the password for a username given the current one. Results reuse the
     * RESET_PASSWORD_* codes, so callers cannot tell them apart from resetPassword by code alone.
     */
    public void changePassword(String username, String oldPwd, final String newPwd, final ICallback callback) {

        /*string user_name=当前u账号
                         string cur_password=当前密码
        string new_password=新密码*/
        String timeStr = Time.unixTime();

        // No app id, channel or jh_sign in this signed string. The keys are alphabetical:
        // cur_password, new_password, time, user_name.
        String message = "cur_password=" + oldPwd + "&new_password=" + newPwd + "&time=" + timeStr
                + "&user_name=" + username;

        String sign = SignUtil.sign(message);

        Logger.info("sign: " + sign);

        // The endpoint comes from WebUrls rather than Constants.URL.
        OkHttpUtils.post()
                .url(WebUrls.changePwdUrl)
                .addParams("user_name", username)
                .addParams("cur_password", oldPwd)
                .addParams("new_password", newPwd)
                .addParams("time", timeStr)
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {

                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        JSONObject msg = new JSONObject();
                        try {
                            msg.put("msg", "网络错误");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        callback.onFinished(Constants.User.NET_WORK_REQUEST_FAIL, msg);
                    }

                    public void onResponse(String response, int id) {
                        parseResponse(response, id);
                    }

                    public void parseResponse(String response, int id) {
                        Logger.info("unionResetPassword, server response: " + response);
                        try {
                            JSONObject json = new JSONObject(response);

                            int ret = json.optInt("ret", 0);

                            // Success forwards the server's "content" as "msg". optString gives ""
                            // when it is absent.
                            if (ret == 1) {
                                JSONObject msg = new JSONObject();
                                // Unlike the other success paths, this one hands the caller text
                                // from the server.
                                msg.put("msg", json.optString("content"));
                                callback.onFinished(Constants.User.RESET_PASSWORD_SUCCESS, msg);
                            } else {
                                JSONObject msg = new JSONObject();
                                msg.put("msg", json.optString("msg"));
                                callback.onFinished(Constants.User.RESET_PASSWORD_FAIL, msg);
                            }
                        } catch (Exception e) {
                            JSONObject msg = new JSONObject();
                            try {
                                msg.put("msg", e.getMessage());
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            callback.onFinished(Constants.INTERNAL_ERROR, msg);
                        }
                    }
                });
    }

//============================Account Bound======================================================

    public void bindTel(String userName, String mobile, String code, final ICallback callback) {

        String timeStr = Time.unixTime();
        // The signed order is tel_num, user_name, code, time, which is not alphabetical. It must
        // stay in step with whatever order the server uses to verify it.
        String message = "tel_num=" + mobile + "&user_name=" + userName + "&code=" + code + "&time=" + timeStr;
        Logger.debug("message = " + message);
        String sign = SignUtil.sign(message);

        OkHttpUtils.post()
                .url(WebUrls.bindTelUrl)
                .addParams("tel_num", mobile)
                .addParams("user_name", userName)
                .addParams("code", code)
                .addParams("time", timeStr)
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {

                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        JSONObject msg = new JSONObject();
                        try {
                            msg.put("msg", "网络错误");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        callback.onFinished(Constants.User.NET_WORK_REQUEST_FAIL, msg);
                    }

                    public void onResponse(String response, int id) {
                        parseResponse(response, id);
                    }

                    // Both branches forward the server's "msg" (empty string if absent); only the
                    // status code differs.
                    public void parseResponse(String response, int id) {
                        try {
                            Logger.info("bindTel" + response);
                            JSONObject json = new JSONObject(response);
                            int ret = json.optInt("ret", 0);

                            JSONObject msg = new JSONObject();
                            msg.put("msg", json.optString("msg"));
                            if (ret == 1) {
                                callback.onFinished(Constants.User.BIND_TEL_SUCCESS, msg);
                            } else {
                                callback.onFinished(Constants.User.BIND_TEL_FAIL, msg);
                            }
                        } catch (Exception e) {
                            JSONObject msg = new JSONObject();
                            try {
                                msg.put("msg", e.getMessage());
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            callback.onFinished(Constants.INTERNAL_ERROR, msg);
                        }
                    }
                });
    }

    /**
     * Asks whether userName already has a phone bound. The request is unsigned and carries only
     * the username. The outcome is decided by the text of the server's "msg", not by "ret".
     */
    public void checkBoundPhone(String userName, final ICallback callback) {

        OkHttpUtils.post()
                .url(WebUrls.checkBindTelUrl)
                .addParams("user_name", userName)
                .build()
                .execute(new StringCallback() {

                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();

                        try {
                            JSONObject msg = new JSONObject();
                            msg.put("msg", "访问失败");
                            // Network failure uses the literal code -1. If building the message
                            // throws, the callback is never called.
                            callback.onFinished(-1, msg);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    public void onResponse(String response, int id) {
                        parseResponse(response, id);
                    }

                    public void parseResponse(String response, int id) {
                        Logger.debug("checkBoundPhone, response = " + response);
                        try {
                            JSONObject json = new JSONObject(response);
                            // getString throws if "ret" or "msg" is missing, and the catch then
                            // reports -1. A numeric "ret" is accepted because getString converts
                            // it to text.
                            String ret = json.getString("ret");
                            String msg = json.getString("msg");

                            // Matches must be exact, character for character. Any other text,
                            // including a success text worded differently, falls through to code
                            // 0.
                            if (msg.equals("账号未绑定但刚注册")) {
                                callback.onFinished(Constants.User.NO_BIND_TEL, new JSONObject());
                            } else if (msg.equals("账号已绑定")) {
                                callback.onFinished(Constants.User.BINDED_TEL, new JSONObject());
                            } else {
                                JSONObject msgjson = new JSONObject();
                                msgjson.put("msg", msg);
                                // 0 is the code for any unrecognized message; the server's text is
                                // passed along in "msg".
                                callback.onFinished(0, msgjson);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse failures give -1 with a fixed message, the same code as
                            // network errors.
                            callback.onFinished(-1, buildMessage("访问失败"));
                        }
                    }
                });
    }

    /**
     * Signs twice, feeding the first digest back in. For message "a=1": s1 = sign("a=1"), and the
     * result is sign("a=1" + s1).
     */
    public String doubleSign(String message) {
        String sign = SignUtil.sign(message);
        return SignUtil.sign(message + sign);
    }

}
