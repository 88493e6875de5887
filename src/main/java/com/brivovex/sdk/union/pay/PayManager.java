/*
 * Coordinates payment through one shared instance. startWebPay records the callback and
 * parameters, fills in the access token from the current user and sends the parameters to
 * JsBridge. For type 0 it also opens WebViewActivity on a payment URL. invokePay then starts a
 * gateway with the stored parameters, so startWebPay must run first for payParams to be set.
 * handleActivityResult and release forward to the gateway chosen by the most recent invokePay.
 */
package com.brivovex.sdk.union.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.brivovex.sdk.union.SdkManager;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.pay.gateway.BasePay;
import com.brivovex.sdk.union.pay.gateway.LianlianPay;
import com.brivovex.sdk.union.ui.webview.JsBridge;
import com.brivovex.sdk.union.ui.webview.WebUrls;
import com.brivovex.sdk.union.ui.webview.WebViewActivity;
import com.brivovex.sdk.union.util.ParamJsonUtil;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayManager {

    private static PayManager instance = new PayManager();

    private HashMap<Integer, String> errorMessages;

    /**
     * 这里约定错误码，查询出错误描述。
     */
    public String getErrorMessage(int errorCode) {
        // Returns "UNKNOWN" for any code not in the map, and also while the map is null.
        if (errorMessages != null && errorMessages.containsKey(errorCode)) {
            return errorMessages.get(errorCode);
        } else {
            return "UNKNOWN";
        }
    }

    /** 获取实例 **/
    public static PayManager getInstance() {
        return instance;
    }

    /** 支付类型代码在 Constants.Pay.Type 中的名字 **/
    public String getPayWay(int payType) {
        // Reads only the public fields of Constants.Pay.Type, and getInt(null) requires them to be
        // static and int-valued. It returns the name of the first field whose value equals
        // payType.
        for (Field field : Constants.Pay.Type.class.getFields()) {
            try {
                if (field.getInt(null) == payType) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return "UNKNOWN";
    }

    /** 根据支付类型获取支付实例 **/
    public BasePay getPayChannel(String type) {
        // Returns a new LianlianPay whatever type is.
        return new LianlianPay();
    }

    private BasePay channel;
    private boolean busy = false;
    private HashMap<String, Object> payParams;

    public HashMap<String, Object> getPayParams() {
        return payParams;
    }

    private PayManager() {
    }

    private ICallback callback;

    public ICallback getCallback() {
        return callback;
    }

    public void startWebPay(Activity activity, HashMap<String, Object> params, ICallback callback, int payType) {
        // Both are stored before the token check, so getCallback and getPayParams reflect this
        // call even when it fails.
        this.callback = callback;
        this.payParams = params;
        // A missing or empty token is taken from the signed-in user, and the caller's map is
        // changed in place.
        if (TextUtils.isEmpty((String)params.get(PayParams.ACCESS_TOKEN)) && UserManager.getInstance().getCurrentUser() != null) {
            params.put(PayParams.ACCESS_TOKEN, UserManager.getInstance().getCurrentUser().getAccessToken());
        }
        // Requires both a token and a current user; otherwise the caller gets PAY_FAIL. The token
        // is written back to the user so the URL below uses the same one.
        if (!TextUtils.isEmpty((String)params.get(PayParams.ACCESS_TOKEN)) && UserManager.getInstance().getCurrentUser() != null) {
            UserManager.getInstance().getCurrentUser().setAccessToken("" + params.get(PayParams.ACCESS_TOKEN));
            setPayParams(params);
            // Only payType 0 opens the web page. Other types just store the parameters for
            // invokePay.
            if(payType == 0){
                // Only the product and user name are URI-encoded, so type, rate, amount, SDK
                // version and token must already be URL-safe.
                String url = WebUrls.userInfoUrl + "?" +
                        PayParams.TYPE + "=" + params.get(PayParams.TYPE) + "&" +
                        PayParams.RATE + "=" + params.get(PayParams.RATE) + "&" +
                        PayParams.AMOUNT + "=" + params.get(PayParams.AMOUNT) + "&" +
                        "product" + "=" + Uri.encode(String.valueOf(params.get(PayParams.PRODUCT_NAME))) + "&" +
                        "user_name" + "=" + Uri.encode(UserManager.getInstance().getCurrentUser().getUserName()) + "&" +
                        "sdk_version" + "=" + SdkManager.getInstance().getSdkVersion() + "&" +
                        "access_token" + "=" + UserManager.getInstance().getCurrentUser().getAccessToken();
                Intent intent = new Intent(activity, WebViewActivity.class);
                Logger.info("pay call , user info: " + UserManager.getInstance().getCurrentUser());
                // 日志中隐藏 access token
                Logger.info("pay url: " + url.replace(UserManager.getInstance().getCurrentUser().getAccessToken(), "***"));
                Logger.info("启动WebViewActivity..................................................");

                intent.putExtra("PARAM_URL", url);
                activity.startActivity(intent);
            }
        } else {
            // Failure goes to the callback as PAY_FAIL with a msg field. If building that JSON
            // throws, data is null and a shorter toast is shown.
            JSONObject back = new JSONObject();
            try {
                back.put("msg", "用户Access Token为空，请重新登陆");
                callback.onFinished(Constants.Pay.PAY_FAIL, back);
                Toast.makeText(activity, "用户Access Token为空，请重新登陆", Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFinished(Constants.Pay.PAY_FAIL, null);
                Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setPayParams(HashMap<String, Object> params) {
        // 日志中不输出 access token
        HashMap<String, Object> loggedParams = new HashMap<String, Object>(params);
        loggedParams.remove(PayParams.ACCESS_TOKEN);
        Logger.info("pay params: " + loggedParams);
        // The bridge gets the full map, token included, as the text of ParamJsonUtil.toSortedJson.
        JsBridge.setPayParams(ParamJsonUtil.toSortedJson(params).toString());
    }

    /**
     * 通过支付通道发起支付
     */
    public void invokePay(final Activity context, int payType, final String type, JSONObject params, ICallback callback) {
        // A call made while busy is true is dropped without invoking the callback.
        if (busy) {
            return;
        }

        Logger.info(getClass().getSimpleName() + ", invokePay(context, payType, prams), "
                + "payType: " + type + ", "
                + "params: " + params );

        // The gateway is kept in channel so that handleActivityResult and release reach this same
        // instance.
        channel = PayManager.getInstance().getPayChannel(type);

        if (channel != null) {
            channel.setPayType(payType);
            // The payParams stored by startWebPay are passed; the params argument is only logged.
            channel.startPay(context, payParams, callback);
        } else {
            Toast.makeText(context, "不支持的支付类型", Toast.LENGTH_SHORT).show();
            Logger.error( "invalid pay type");
        }
    }

    /**
     * 处理支付结果
     */
    public void handleActivityResult(Activity context, int requestCode, int resultCode, Intent intent) {
        // Forwards only to the channel chosen by the last invokePay call.
        if (channel != null) {
            channel.onActivityResult(context, requestCode, resultCode, intent);
        }
    }

    public void release(Context context) {
        if (channel != null) {
            // Calls the gateway's onResume with the given Context.
            channel.onResume(context);
        }
    }
}
