/*
 * Stand-in for the channel framework's plug-in base (prj.chameleon.channelapi), which no registry
 * serves. The framework creates the channel plug-in, sets its config and channel id, and drives
 * it; the base keeps the login listener and reads the game server's login reply into userInfo.
 */
package prj.chameleon.channelapi;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleSDKChannelAPI {

    public static class Config {
        public boolean landscape;
        public int rate;
    }

    public abstract static class SingleSDK {
        public Config config = new Config();
        public String mChannelId;
        protected UserInfo userInfo;
        protected IAccountActionListener accountActionListener;

        public abstract void init(Activity activity, boolean isDebug, IDispatcherCb cb);

        public void login(Activity activity, IDispatcherCb cb, IAccountActionListener accountActionListener) {
            this.accountActionListener = accountActionListener;
        }

        /**
         * The game server's reply is JSON: code 0 with the user's uid, name and sessionID.
         */
        public boolean onLoginRsp(String loginRsp) {
            try {
                JSONObject reply = new JSONObject(loginRsp);
                if (reply.optInt("code", -1) != 0) {
                    return false;
                }
                userInfo = new UserInfo();
                userInfo.uid = reply.getString("uid");
                userInfo.name = reply.optString("name");
                userInfo.sessionID = reply.getString("sessionID");
                return true;
            } catch (JSONException e) {
                return false;
            }
        }

        public abstract void logout(Activity activity, IDispatcherCb cb);

        public abstract void charge(Activity activity, String orderId, String roleId, String roleName, String serverId,
                                    String currencyName, String payInfo, int rate, int realPayMoney,
                                    boolean allowUserChange, String notifyUrl, IDispatcherCb cb);

        public abstract void buy(Activity activity, String orderId, String roleId, String roleName, String serverId,
                                 String productName, String productID, String payInfo, int productCount,
                                 int realPayMoney, String notifyUrl, IDispatcherCb cb);

        public abstract void exit(Activity activity, IDispatcherCb cb);

        public void onResume(Activity activity, IDispatcherCb cb) {
        }

        public void onPause(Activity activity) {
        }

        public void onStop(Activity activity) {
        }

        public void onDestroy(Activity activity) {
        }
    }
}
