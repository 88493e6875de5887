/*
 * Builds the page URL for an action type and starts WebViewActivity with it in the "PARAM_URL"
 * extra. It is a single eager instance, and launch simply forwards to open.
 */
package com.brivovex.sdk.union.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.ActionType;

/**
 * Opens WebViewActivity at the page of an ActionType: USER_CENTER or BIND_TEL.
 */
public class WebLauncher {

    private static WebLauncher instance = new WebLauncher();

    private WebLauncher() {
    }

    public static WebLauncher getInstance() {
        return instance;
    }

    public void launch(Activity activity, int actionType, Bundle data, ICallback callback) {
        open(activity, actionType, data, callback);
    }

    public void open(Context context, int actionType, Bundle data, ICallback callback) {
        String url;
        switch (actionType) {
            case ActionType.USER_CENTER:
                // The query is taken from the user UserManager holds at call time. The result has
                // the form userCenterUrl?uid=U&access_token=T&app_key=K.
                url = WebUrls.userCenterUrl + "?uid=" + UserManager.getInstance().getCurrentUser().getUid()
                        + "&access_token=" + UserManager.getInstance().getCurrentUser().getAccessToken()
                        + "&app_key=" + SdkInfo.getInstance().getAppKey();
                break;
            case ActionType.BIND_TEL:
                // data must carry "user_name". For "player01", the URL ends with
                // "&user_name=player01".
                url = WebUrls.bindTelPageUrl + "&user_name=" + data.getString("user_name");
                break;
            default:
                // Any other action type opens nothing.
                return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("PARAM_URL", url);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs a new task, or Android
            // throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
