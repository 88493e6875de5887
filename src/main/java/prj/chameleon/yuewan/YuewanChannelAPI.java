/*
 * Adapts UnionSDK login, account switching, payment, exit and lifecycle calls to the channelapi
 * dispatcher, turning UnionSDK result codes into the dispatcher's numeric codes. init must run
 * first: it registers the two account-switch callbacks and starts UnionSDK with an orientation
 * taken from config. A started switch sets isLogout and tells the account listener. The next login
 * call then skips the UnionSDK login, and the switch result reaches the game through the callback
 * saved by that call. Login and switch build the session id the same way, and onLoginRsp later
 * reads it back to hand the user's token to UnionSDK.
 */
package prj.chameleon.yuewan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Base64;

import com.ijunhai.sdk.common.util.Log;
import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.iapi.TTSDK;
import com.brivovex.sdk.union.ui.ActionType;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import prj.chameleon.channelapi.IAccountActionListener;
import prj.chameleon.channelapi.IDispatcherCb;
import prj.chameleon.channelapi.JsonMaker;
import prj.chameleon.channelapi.SingleSDKChannelAPI;
import prj.chameleon.channelapi.UserInfo;

/**
 * 悦玩的渠道接入类
 * */
public class YuewanChannelAPI extends SingleSDKChannelAPI.SingleSDK {

    private String uid;
    /**
     * Callback saved by the latest login call. The switching callback reports through it, so login
     * must have been called before a switch result arrives.
     */
    private IDispatcherCb loginCb;
    /**
     * Activity saved by init, used to show the floating window after a switch, since the switch
     * callback gets no activity.
     */
    private Activity mActivity;
    /**
     * Set when UnionSDK starts an account switch; the next login call clears it instead of
     * starting a UnionSDK login.
     */
    private boolean isLogout = false;

    @Override
    public void init(Activity activity, boolean isDebug, IDispatcherCb cb) {
        Log.d("Yuewan init");
        mActivity = activity;
        // 注册起始切换账号回调
        UnionSDK.getInstance().setStartSwitchingAccountCallback(new ICallback() {
            @Override
            public void onFinished(int i, JSONObject obj) {
                Log.d("Yuewan setStartSwitchingAccountCallback onFinished, code = " + i);
                isLogout = true;
                // Uses the inherited accountActionListener field, not a login parameter, to tell
                // the game the current account is gone.
                accountActionListener.onAccountLogout();
            }
        });
        // 注册切换账号回调
        UnionSDK.getInstance().setSwitchingAccountCallBack(new ICallback() {
            @Override
            public void onFinished(int i, JSONObject obj) {
                Log.d("Yuewan setSwitchingAccountCallBack onFinished, code = " + i);
                // Only LOGIN_SUCCESS counts; any other code is reported to loginCb as 4.
                if (i == Constants.User.LOGIN_SUCCESS) {
                    //切换成功
                    Log.d("Yuewan login success");
                    userInfo = new UserInfo();
                    userInfo.uid = "uid";
                    userInfo.name = "name";
                    // The session id is URL-safe Base64, padded and unwrapped, of authorize_code
                    // plus "#2.0". Authorize_code "abc" gives "YWJjIzIuMA==", and a missing code
                    // gives the encoding of "#2.0". uid and name are the fixed strings shown, not
                    // read from obj.
                    userInfo.sessionID = Base64.encodeToString((obj.optString("authorize_code") + "#2.0").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                    JSONObject ret = JsonMaker.makeLoginResponse(userInfo.uid, userInfo.name, userInfo.sessionID, mChannelId, false, "");
                    loginCb.onFinished(0, ret);
                    Log.d("userInfo = " + userInfo);
                    // 显示悬浮窗
                    UnionSDK.getInstance().onShowFloatWidget(mActivity);
                } else {
                    //切换失败
                    Log.d("Yuewan login fail");
                    loginCb.onFinished(4, null);
                }
            }
        });
        // 初始化悦玩SDK
        UnionSDK.getInstance().init(
                activity,
                config.landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                new ICallback() {
                    @Override
                    public void onFinished(int i, JSONObject obj) {
                        Log.d("Yuewan init onFinished");
                        // Any code but INIT_OK is passed on as failure code 4.
                        if (Constants.Init.INIT_OK == i) {
                            Log.d("Yuewan init success");
                            cb.onFinished(0, null);
                        } else {
                            Log.d("Yuewan init fail");
                            cb.onFinished(4, null);
                        }
                    }
                }, new TTSDK() {
                    // Every TTSDK method here is empty, so whatever UnionSDK reports through this
                    // object is dropped.
                    @Override
                    public void init(String appId, String channelId, int sdkVersionCode, Activity mContext) {

                    }

                    @Override
                    public void setUserUniqueID(String openId) {

                    }

                    @Override
                    public void onPause(Context context) {

                    }

                    @Override
                    public void onResume(Context context) {

                    }

                    @Override
                    public void login(String method, boolean success) {

                    }

                    @Override
                    public void register(String method, boolean success) {

                    }

                    @Override
                    public void purchase(String currencyType, String productID, String productName, int price, String currencyAmount, String oid, boolean isSuccess, int amount) {

                    }
                }
        );
    }

    @Override
    public void login(Activity activity, IDispatcherCb cb, IAccountActionListener accountActionListener) {
        Log.d("Yuewan login");
        // Saved before the branch so both a fresh login and a pending switch report to this call's
        // callback.
        loginCb = cb;

        // A switch already in progress will deliver its result through the switching callback, so
        // a second UnionSDK login is not started.
        if (isLogout) {
            isLogout = false;
        } else {
            // The base login runs only on this path, before the UnionSDK login action.
            super.login(activity, cb, accountActionListener);
            // 悦玩登录
            UnionSDK.getInstance().invokeAction(activity, ActionType.LOGIN, null, new ICallback() {
                @Override
                public void onFinished(int ret, JSONObject obj) {
                    Log.d("Yuewan login onFinished, ret = " + ret);
                    // Only LOGIN_SUCCESS counts. Failure is reported as 4, the same as for a failed
                    // switch.
                    if (ret == Constants.User.LOGIN_SUCCESS) {
                        //登录成功
                        Log.d("Yuewan login success");
                        userInfo = new UserInfo();
                        userInfo.uid = "uid";
                        userInfo.name = "name";
                        // Same session id encoding as after a switch, e.g. "YWJjIzIuMA==" for
                        // authorize_code "abc".
                        userInfo.sessionID = Base64.encodeToString((obj.optString("authorize_code") + "#2.0").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                        JSONObject loginResponse = JsonMaker.makeLoginResponse(userInfo.uid, userInfo.name, userInfo.sessionID, mChannelId, false, "");
                        cb.onFinished(0, loginResponse);
                        Log.d("userInfo = " + userInfo);
                        // 显示悬浮窗
                        UnionSDK.getInstance().onShowFloatWidget(activity);
                    } else {
                        //登录失败
                        Log.d("Yuewan login fail");
                        cb.onFinished(4, null);
                    }
                }
            });
        }
    }

    @Override
    public boolean onLoginRsp(String loginRsp) {
        Log.d("yuewan loginRsp >>>>>>" + loginRsp);
        // The base class handles the response first, and its result is returned even if the token
        // step below fails.
        boolean success = super.onLoginRsp(loginRsp);
        try {
            // Decodes userInfo.sessionID as it stands after the base call and expects a JSON
            // object with access_token and user_name. A JSONException is only printed, leaving
            // UnionSDK without user info.
            String tokenData = new String(Base64.decode(userInfo.sessionID, Base64.URL_SAFE | Base64.NO_WRAP));
            JSONObject tokenObject = new JSONObject(tokenData);
            UnionSDK.getInstance().initUserInfo(tokenObject.getString("access_token"), userInfo.uid, tokenObject.getString("user_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public void logout(Activity activity, IDispatcherCb cb) {
        Log.d("Yuewan logout");
        // 该接口不调用任何sdk的登出接口
        cb.onFinished(22, null);
    }

    @Override
    public void charge(Activity activity, String orderId, String roleId, String roleName, String serverId, String currencyName, String payInfo, int rate, int realPayMoney, boolean allowUserChange, String notifyUrl, IDispatcherCb cb) {
        // currencyName becomes the product name, the product id is empty and the count is 1; rate
        // and allowUserChange are not passed on.
        buy(activity, orderId, roleId, roleName, serverId, currencyName, "", payInfo, 1, realPayMoney, notifyUrl, cb);
    }

    @Override
    public void buy(Activity activity, String orderId, String roleId, String roleName, String serverId, String productName, String productID, String payInfo, int productCount, int realPayMoney, String notifyUrl, IDispatcherCb cb) {
        Log.d("Yuewan buy");
        // Request fields for UnionSDK.onPay. total_fee is the paid amount as an int, exchange_rate
        // comes from config rather than the caller, and extra repeats orderId. productCount is not
        // sent.
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("cp_trade_no", orderId); // CP订单号
        hashMap.put("server_id", serverId); // 服务器ID
        hashMap.put("app_role_id", roleId); // 游戏角色ID
        hashMap.put("app_role_name", roleName); // 游戏角色名称
        hashMap.put("total_fee", realPayMoney); // 实付金额
        hashMap.put("exchange_rate", config.rate); // 兑换比例
        hashMap.put("body", payInfo); // 支付信息
        hashMap.put("product_id", productID); // 道具ID
        hashMap.put("product", productName); // 道具名称
        hashMap.put("notify_url", notifyUrl); // 回调URL
        hashMap.put("extra", orderId); // 附加字段
        // The result code alone decides the outcome; obj is not read.
        UnionSDK.getInstance().onPay(activity, hashMap, new ICallback() {
            @Override
            public void onFinished(int ret, JSONObject obj) {
                Log.d("Yuewan buy onFinished, ret = " + ret);
                // Only PAY_SUCCESS means payment success. Everything else is reported as 11.
                if (Constants.Pay.PAY_SUCCESS == ret) {
                    Log.d("Yuewan buy success");
                    cb.onFinished(0, null);
                } else {
                    Log.d("Yuewan buy fail");
                    cb.onFinished(11, null);
                }
            }
        });
    }

    @Override
    public void exit(Activity activity, IDispatcherCb cb) {
        Log.d("Yuewan exit");
        UnionSDK.getInstance().invokeAction(activity, ActionType.QUIT, null, new ICallback() {
            @Override
            public void onFinished(int i, JSONObject jsonObject) {
                Log.d("Yuewan exit onFinished, i = " + i);
                JSONObject result = new JSONObject();
                // QUIT_GAME means the player chose to quit, reported as content 32. Any other code
                // continues the game, reported as content 33. Both use callback code 25.
                if (Constants.User.QUIT_GAME == i) {
                    // If a put fails, the exception is only printed and cb is never called for
                    // this exit.
                    try {
                        result.put("msg", "退出游戏");
                        result.put("content", 32);
                        result.put("extra", "");
                        cb.onFinished(25, result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        result.put("msg", "继续游戏");
                        result.put("content", 33);
                        result.put("extra", "");
                        cb.onFinished(25, result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onResume(Activity activity, IDispatcherCb cb) {
        Log.d("Yuewan onResume");
        // Each lifecycle hook runs the base class first, then forwards the same activity to
        // UnionSDK.
        super.onResume(activity, cb);
        UnionSDK.getInstance().onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        Log.d("Yuewan onPause");
        super.onPause(activity);
        UnionSDK.getInstance().onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        Log.d("Yuewan onStop");
        super.onStop(activity);
        UnionSDK.getInstance().onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        Log.d("Yuewan onDestroy");
        super.onDestroy(activity);
        // The floating window is closed before UnionSDK is destroyed.
        UnionSDK.getInstance().onCloseFloatWidget();
        UnionSDK.getInstance().onDestroy(activity);
    }
}
