/*
 * Runs one gateway whose payment happens in a web page. startPay asks OrderRequester for an order
 * and, on success, opens the web view activity with the server's URL and post parameters. It also
 * keeps the trade number and sets the paying flag. After that, each onResume while paying waits
 * one second and queries the order status by trade number. It reports PAY_SUCCESS, PAY_FAIL or
 * PAY_UNKNOWN through the callback saved in startPay. The host must forward onResume for the
 * result to arrive, and setPayType must run before startPay.
 */
package com.brivovex.sdk.union.pay.gateway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.webview.LianlianWebviewActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class LianlianPay extends BasePay {

    /**
     * Set only after the web view is started, and cleared only after a status reply with both
     * "ret" and "content" is handled. While it is true, every resume sends another status query.
     */
    private boolean paying = false;

    /**
     * These two are static, so all instances share them and each successful order overwrites the
     * last values.
     */
    private static String prepayUrl;
    private static String postParams;

    /**
     * Key for the status query. It is assigned only on a successful order, which is also the only
     * way paying becomes true.
     */
    private String tradeNo;
    /**
     * Kept so the asynchronous order callback can start the web view from the activity that began
     * the payment.
     */
    private Activity activity;

    @Override
    public void startPay(Activity activity, HashMap<String, Object> params, ICallback callback) {
        super.startPay(activity, params, callback);
        this.callback = callback;
        this.activity = activity;
        Logger.info("ZwxPay params:" + params.toString());
        // The pay type set through setPayType picks which order endpoint is used.
        OrderRequester.getInstance().requestOrder(activity, payType, params, new ICallback() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                Logger.info(LianlianPay.class.getSimpleName() + ", requestOrder, retCode: " + retCode + ", data: " + data);
                switch (retCode) {
                    case Constants.Pay.GET_ORDER_SUCCESS:
                        // optString yields empty strings for absent keys, so a success reply
                        // without "url" still opens the web view, with an empty address.
                        prepayUrl = data.optString("url");
                        postParams = data.optString("post_params");
                        tradeNo = data.optString("jh_trade_no");
                        // The URL and post parameters travel as the extras PARAM_URL and PARAMS.
                        // These key names must match what the web view activity reads.
                        Intent intent = new Intent(LianlianPay.this.activity, LianlianWebviewActivity.class);
                        intent.putExtra("PARAM_URL", prepayUrl);
                        intent.putExtra("PARAMS", postParams);
                        Logger.info("prepay_url:" + prepayUrl);
                        LianlianPay.this.activity.startActivity(intent);
                        // Set after startActivity, so the resume that follows the return from the
                        // web page runs the status check.
                        paying = true;
                        break;
                    case Constants.Pay.GET_ORDER_FAIL:
                        // Server refusal is passed to the caller as PAY_FAIL, with the server's
                        // message JSON or null.
                        LianlianPay.this.callback.onFinished(Constants.Pay.PAY_FAIL, data);
                        break;
                    default:
                        // Covers PAY_NET_WORK_ERROR and any other code, which the caller receives
                        // with no data.
                        LianlianPay.this.callback.onFinished(Constants.Pay.PAY_NET_WORK_ERROR, null);
                }
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only delegates to the empty base method; the result arrives through the onResume query
        // instead.
        super.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onResume(Context context) {
        // Resumes outside a payment do nothing. Each resume while paying schedules its own query,
        // so two quick resumes produce two queries and two callbacks.
        if (paying) {
            {
                // new Handler() binds to the looper of the calling thread, and the query runs 1000
                // ms after the resume.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpUtils
                                .get()
                                .url(Constants.Pay.CHECKING_ORDER_URL)
                                .addParams("order_sn", tradeNo)
                                .build()
                                .execute(new StringCallback() {
                                    @Override
                                    public void onError(Call call, Exception e, int id) {
                                        // A failed status request reports PAY_UNKNOWN and leaves
                                        // paying set. The next resume will query again.
                                        callback.onFinished(Constants.Pay.PAY_UNKNOWN, null);
                                    }

                                    @Override
                                    public void onResponse(String response, int id) {
                                        JSONObject jsonObject;
                                        try {
                                            Logger.info("WXPay jsonData:" + response);
                                            jsonObject = new JSONObject(response);
                                            // Throws when "ret" is missing; that is reported as
                                            // a failed query, and paying stays set.
                                            jsonObject.get("ret").toString();
                                            // A missing "content" throws JSONException, which is
                                            // reported as PAY_UNKNOWN with paying left set.
                                            String content = jsonObject.get("content").toString();
                                            // Only the string "1" counts as paid. Any other
                                            // content is reported as PAY_FAIL with the message
                                            // "支付取消".
                                            if (content.equals("1")) {
                                                callback.onFinished(Constants.Pay.PAY_SUCCESS, null);
                                            } else {
                                                callback.onFinished(Constants.Pay.PAY_FAIL, buildMsg("支付取消"));
                                            }
                                            paying = false;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            callback.onFinished(Constants.Pay.PAY_UNKNOWN, null);
                                        }
                                    }
                                });
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Wraps a message under "msg", the same key requestOrder uses for server refusals, so callers
     * read failure text one way. Putting a non-null string cannot fail, so the empty catch never
     * drops a message.
     */
    private JSONObject buildMsg(String msg) {
        JSONObject result = new JSONObject();
        try {
            result.put("msg", msg);
        } catch (Exception e) {
        }

        return result;
    }
}
