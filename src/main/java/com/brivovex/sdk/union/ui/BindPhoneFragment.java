/*
 * Shows a bind-phone prompt with an OK and a back button. Back closes the host, shows the bulletin
 * and saves state 1 for the current user. OK shows the bulletin and then opens a binding flow. In
 * debug builds a dialog chooses between the web flow and BindPhoneActivity. Otherwise SDK type 0
 * launches BIND_TEL through WebLauncher, and other types open the user center in WebViewActivity.
 * saveBindState and getBindState are static and use the static hostActivity and the current user,
 * so both need a fragment that has attached and a logged-in user.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.floatbutton.BindPhoneActivity;
import com.brivovex.sdk.union.ui.webview.WebLauncher;
import com.brivovex.sdk.union.ui.webview.WebUrls;
import com.brivovex.sdk.union.ui.webview.WebViewActivity;

import org.json.JSONObject;

public class BindPhoneFragment extends BaseFragment {

    Button okButton;
    Button backButton;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by name in the host app's package, so the resources
        // must exist there under these names.
        int layoutID = getResources().getIdentifier("yw_fragment_bind_phone", "layout", hostActivity.getPackageName());
        View rootView = inflater.inflate(layoutID, container, false);
        int btnId;

        btnId = getResources().getIdentifier("yw_bind_phone_btn_ok","id",hostActivity.getPackageName());
        okButton = rootView.findViewById(btnId);

        btnId = getResources().getIdentifier("yw_bind_phone_btn_back","id",hostActivity.getPackageName());
        backButton = rootView.findViewById(btnId);

        okButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        return rootView;
    }

    private ThrottledClickListener clickListener = new ThrottledClickListener() {
        @Override
        public void onSingleClick(View v) {

            int id = v.getId();
            // Compares against the buttons found by the latest onCreateView.
            if(id == backButton.getId()) {

                // Finishing before showBulletin and saveBindState is fine because hostActivity
                // stays set through the static field.
                hostActivity.finish();

                BulletinFragment.showBulletin(hostActivity);

                // Saves 1 under the current user's name, the value getBindState reads back; the OK
                // path saves nothing.
                BindPhoneFragment.saveBindState(1);
            } else if (id == okButton.getId()){
                BulletinFragment.showBulletin(hostActivity);

                // Debug builds let the tester pick the web flow or the native BindPhoneActivity;
                // either choice dismisses the dialog and finishes the host.
                if(SdkInfo.getDebug()){
                    new AlertDialog.Builder(hostActivity).setItems
                            (new String[]{"Web版", "Activity版"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(which==0){
                                        Bundle dataBundle = new Bundle();
                                        dataBundle.putString("user_name", UserManager.getInstance().getCurrentUser().getUserName());
                                        // The result callback is empty, so the outcome of binding
                                        // is not handled here.
                                        WebLauncher.getInstance().launch(hostActivity, ActionType.BIND_TEL,
                                                dataBundle, new ICallback() {

                                                    @Override
                                                    public void onFinished(int resultCode, JSONObject obj) {

                                                    }
                                                });
                                    }else{
                                        Intent intent = new Intent(hostActivity, BindPhoneActivity.class);
                                        hostActivity.startActivity(intent);
                                    }
                                    dialog.dismiss();
                                    hostActivity.finish();
                                }
                            }).show();
                }else {
                    // The host is finished before the next screen starts, and hostActivity is
                    // still used as the Context to start it.
                    hostActivity.finish();
                    if(SdkInfo.getSDKType() == 0) {
                        Bundle dataBundle = new Bundle();
                        dataBundle.putString("user_name", UserManager.getInstance().getCurrentUser().getUserName());
                        WebLauncher.getInstance().launch(hostActivity, ActionType.BIND_TEL,
                                dataBundle, new ICallback() {

                                    @Override
                                    public void onFinished(int resultCode, JSONObject obj) {

                                    }
                                });
                    }else{
                        // Values are appended as they are, giving for example
                        // userCenterUrl?uid=42&access_token=<token>&app_key=<key>.
                        String uri = WebUrls.userCenterUrl + "?uid=" + UserManager.getInstance().getCurrentUser().getUid() + "&access_token="
                                + UserManager.getInstance().getCurrentUser().getAccessToken() + "&app_key=" + SdkInfo.getInstance().getAppKey();
                        Intent intent = new Intent(hostActivity, WebViewActivity.class);
                        // Only the base URL is logged, not the full URI that carries the access
                        // token.
                        Logger.info("个人中心url: " + WebUrls.userCenterUrl);
                        Logger.info("启动WebViewActivity..................................................");
                        intent.putExtra("PARAM_URL", uri);
                        hostActivity.startActivity(intent);
                    }

                }
            }
        }
    };

    /**
     * Keyed by user name, so each account keeps its own state in the private BindPhone file.
     * commit writes synchronously, and its boolean result is ignored.
     */
    public static void saveBindState(int action) {
        SharedPreferences prefs = hostActivity.getSharedPreferences("BindPhone", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(UserManager.getInstance().getCurrentUser().getUserName(), action);
        editor.commit();
    }

    /**
     * Returns 0 when nothing was saved for the current user, and 1 after the back button saved it.
     */
    public static int getBindState() {
        SharedPreferences prefs = hostActivity.getSharedPreferences("BindPhone", Context.MODE_PRIVATE);
        int status = prefs.getInt(UserManager.getInstance().getCurrentUser().getUserName(), 0);
        return status;
    }
}
