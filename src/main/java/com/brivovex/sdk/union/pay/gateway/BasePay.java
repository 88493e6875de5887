/*
 * Holds the shared pieces of the payment gateways. BasePay gives subclasses a pay-type code, a
 * caller callback slot and three lifecycle hooks that do nothing here. A subclass overrides them
 * to run its own flow. The nested OrderRequester singleton builds the server order for any
 * gateway. It gathers device and SDK fields, URL-encodes them and the caller's order map as JSON,
 * and signs a message built from those strings plus app key, jh sign and one timestamp. It then
 * posts the same values as form fields to PAY_URL with the pay type appended. On a ret of 1 it
 * stores transaction id, pay way and amount in JsBridge before reporting success.
 */
package com.brivovex.sdk.union.pay.gateway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.brivovex.sdk.union.SdkManager;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.pay.PayManager;
import com.brivovex.sdk.union.ui.webview.JsBridge;
import com.brivovex.sdk.union.util.NetworkUtil;
import com.brivovex.sdk.union.util.ParamJsonUtil;
import com.brivovex.sdk.union.util.SignUtil;
import com.brivovex.sdk.union.util.Time;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class BasePay {
    /**
     * Stays 0 until setPayType is called; subclasses pass it to requestOrder, so it picks both the
     * URL suffix and the "type" field of the order.
     */
    protected int payType;
    /**
     * The base class never assigns this; a subclass keeps the caller's callback here in startPay
     * so later hooks such as onResume can report the final result.
     */
    protected ICallback callback = null;

    public void setPayType(int payType) {
        this.payType = payType;
    }

    /**
     * Empty in the base class; a gateway overrides it to request an order and start its payment
     * UI.
     */
    public void startPay(Activity activity, HashMap<String, Object> params, ICallback callback) {
    }

    /**
     * 支付回传
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * 页面恢复
     */
    public void onResume(Context context) {
    }

    /**
     * 所有支付类型的orderRequester
     */
    public static class OrderRequester {
        /**
         * Created eagerly when the class loads, so getInstance needs no locking. The requester has
         * no instance fields, so all gateways can share it without sharing request state.
         */
        private static OrderRequester instance = new OrderRequester();

        private OrderRequester() {
        }

        public static OrderRequester getInstance() {
            return instance;
        }

        /**
         * Signs and posts an order for the given channel. Results reach the callback as
         * GET_ORDER_SUCCESS (with the server JSON), GET_ORDER_FAIL (server refusal or unreadable
         * reply, with the message or null) or PAY_NET_WORK_ERROR (network failure, null data).
         */
        public void requestOrder(final Activity activity, final int payType, final HashMap<String, Object> params, final ICallback callback) {
            Logger.info("IPay, requestOrder, params from web: " + params);
            String message, sign;
            // One timestamp is read and reused in both the signed message and the posted "time"
            // field, so the two always carry the same value.
            String timestamp = Time.unixTime();
            String appKey = SdkInfo.getInstance().getAppKey();
            // Rebuilt on every request, so device values such as the IP address are current for
            // each order.
            HashMap<String, Object> extraParams = getExtraParams();
            String extraParamJson = ParamJsonUtil.toUrlEncodedJson(extraParams);
            String orderParamJson = ParamJsonUtil.toUrlEncodedJson(params);

            try {
                // The signed text lists order_data, extra_data, jh_app_id, jh_sign and time in
                // this fixed order. All but jh_sign are also posted, and jh_sign reaches the
                // server only inside the signature. Changing the order or separators changes the
                // signature.
                message = "order_data=" + orderParamJson +
                        "&extra_data=" + extraParamJson +
                        "&jh_app_id=" + appKey +
                        "&jh_sign=" + SdkInfo.getInstance().getJhSign() +
                        "&time=" + timestamp;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("requestOrder error: " + e.getMessage());
                // Returning here ends the request without posting anything and without calling the
                // callback.
                return;
            }
            sign = SignUtil.sign(message);

            Logger.info("aaaaaarequestOrder, sign: " + sign);

            Logger.info("orderParams: " + params);
            Logger.info("extraParams: " + extraParams);
            Logger.info("sign: " + sign);

            // The pay type is appended as decimal text, so a payType of 5 posts to PAY_URL
            // followed by "5".
            final String url = Constants.Pay.PAY_URL + payType;
            JSONObject requestParams = new JSONObject();

            try {
                requestParams.put("extra_data", extraParamJson);
                requestParams.put("order_data", orderParamJson);
                requestParams.put("sign", sign);
                requestParams.put("type", String.valueOf(payType));
                requestParams.put("jh_app_id", appKey);
                requestParams.put("time", timestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Logger.info("aaaaaarequestOrder Ipayurl:" + url);
            Logger.info("aaaaaarequestOrder params:" + requestParams.toString());
            String geturl = url +
                    "?extra_data=" + extraParamJson +
                    "&order_data=" + orderParamJson +
                    "&sign=" + sign +
                    "&type=" + String.valueOf(payType) +
                    "&jh_app_id=" + appKey +
                    "&time=" + timestamp;

            Logger.info("aaaaaarequestOrder geturl:" + geturl);

            // Sends the fields as form parameters, not as the JSON built above. The callback
            // receives each outcome exactly as the method comment describes.
            OkHttpUtils
                    .post()
                    .url(url)
                    .addParams("extra_data", extraParamJson)
                    .addParams("order_data", orderParamJson)
                    .addParams("sign", sign)
                    .addParams("type", String.valueOf(payType))
                    .addParams("jh_app_id", appKey)
                    .addParams("time", timestamp)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            e.printStackTrace();
                            // A transport failure reports PAY_NET_WORK_ERROR with null data,
                            // then shows the exception text in a long toast on the activity.
                            callback.onFinished(Constants.Pay.PAY_NET_WORK_ERROR, null);
                            Toast.makeText(activity, "信息:" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            Logger.info("aaaaaarequestOrder, server response: " + response);
                            JSONObject responseJson;
                            try {
                                // A reply that is not valid JSON throws here and lands in the
                                // catch, which reports GET_ORDER_FAIL with null data.
                                responseJson = new JSONObject(response);
                                // optInt yields 0 when "ret" is absent or not a number, so such
                                // replies take the failure branch. Only a ret of 1 counts as an
                                // order.
                                int ret = responseJson.optInt("ret", 0);
                                if (ret == 1) {
                                    // optString gives an empty string when jh_trade_no is missing,
                                    // and that empty value is still stored in JsBridge.
                                    String transactionId = responseJson.optString("jh_trade_no");
                                    // Transaction id, pay way and amount are stored before the
                                    // success callback runs, so anything the callback starts can
                                    // already read them.
                                    JsBridge.setTransactionId(transactionId);

                                    String payWay = getPayType(payType);
                                    JsBridge.setPayType(payWay);

                                    // total_fee is in cents. For example, "1999" becomes 19.99F. A
                                    // missing total_fee throws here, and the catch below turns
                                    // that into GET_ORDER_FAIL with null data.
                                    float amount = Float.valueOf(params.get("total_fee").toString()) / 100.0F;
                                    JsBridge.setTotalFee(amount);

                                    Logger.info("askOrder transactionId:" + transactionId + "   payWay:" + payWay + "   totalFee:" + amount);

                                    callback.onFinished(Constants.Pay.GET_ORDER_SUCCESS, responseJson);
                                } else {
                                    JSONObject errorJson = new JSONObject();
                                    // getString throws when "msg" is absent. That case also ends
                                    // in the catch and reports GET_ORDER_FAIL with null data.
                                    errorJson.put("msg", responseJson.getString("msg"));
                                    callback.onFinished(Constants.Pay.GET_ORDER_FAIL, errorJson);
                                }
                            } catch (Exception e) {
                                callback.onFinished(Constants.Pay.GET_ORDER_FAIL, null);
                            }
                        }
                    });
        }

        /**
         * Fixed device and SDK fields are sent with every order. "device_id" carries the SDK uuid,
         * while "imei" carries the device serial.
         */
        public HashMap<String, Object> getExtraParams() {
            HashMap<String, Object> extraParam = new HashMap<>();
            // 拼接固定参数
            extraParam.put("jh_channel", SdkManager.getInstance().getChannelId());
            extraParam.put("sdk_version", SdkManager.getInstance().getSdkVersion());
            extraParam.put("imei", SdkManager.getInstance().getDeviceSerial());
            extraParam.put("os", "Android");
            extraParam.put("device_id", SdkManager.getInstance().getUuid());
            extraParam.put("ip_addr", NetworkUtil.getIpAddress());
            extraParam.put("android_sdk_level", SdkManager.getInstance().getSdkIdString());
            extraParam.put("android_version", SdkManager.getInstance().getOsVersion());
            Logger.debug("==== IPay getExtraParam: " + extraParam);
            return extraParam;
        }

        /**
         * Turns the numeric pay type into the pay-way name that PayManager keeps. requestOrder
         * stores that name in JsBridge.
         */
        private String getPayType(int payType) {
            return PayManager.getInstance().getPayWay(payType);
        }
    }
}
