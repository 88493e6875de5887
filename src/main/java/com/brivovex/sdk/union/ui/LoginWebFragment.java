/*
 * Hosts the SDK's web login page in a WebView and, when the view is created, posts device details
 * and the locally saved account name/password pairs to the login URL. The page's JSON result
 * arrives in handleLoginResult. That method saves the user and fires the login callback, then
 * takes either the auto-login path (registration report, screenshot saved to the gallery) or the
 * normal path (phone-binding check leading to the bulletin, success popup). Both paths finish the
 * host activity. The activity, WebView and account list sit in static fields so the static
 * runJavaScript can push script into the live page. onAttach must run before onCreateView, because
 * the progress dialog and PersonService use the static activity. onDestroy clears cookies and
 * nulls the static WebView.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.brivovex.sdk.union.SdkManager;
import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.AccountApi;
import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.DeviceInfo;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.common.RateRule;
import com.brivovex.sdk.union.database.PersonService;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.floatwidget.LoginSuccessWindow;
import com.brivovex.sdk.union.ui.loader.ChangeListener;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;
import com.brivovex.sdk.union.ui.webview.WebViewBase;
import com.brivovex.sdk.union.util.NetworkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录Fragment
 */
public class LoginWebFragment extends BaseFragment implements ChangeListener {
    /**
     * Assigned in onAttach and shared statically. Toasts, the progress dialog, runJavaScript and
     * the phone-binding callbacks all use whichever host attached most recently.
     */
    private static Activity activity; //上下文

    /**
     * Static so runJavaScript can reach the page. It is null before the first onCreateView and
     * after onDestroy.
     */
    private static WebViewBase webView;
    private static PersonService personService;
    /**
     * Rows read from the local "user" table in onCreateView. Each row's "name" and "pass" values
     * feed the historyAccount form field.
     */
    private static List<Map<String, Object>> savedAccounts;
    /**
     * Shown in onCreateView and dismissed by onProgress once page loading passes 60.
     */
    ProgressDialog progressDialog;
    private String loginUrl;

    /**
     * Read only in onCreateView, where they go to the WebView's setRadius together with a 20.0
     * radius value. Both stay 0 unless setRadius was called first.
     */
    private int height;
    private int width;

    /**
     * Must be called before onCreateView, since the stored values are not read again after the
     * view is built.
     */
    public void setRadius(int height, int width) {
        this.height = height;
        this.width = width;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored before any view work, because onCreateView builds the dialog and the database
        // service from this static field.
        LoginWebFragment.activity = activity;
        ActivityContainer.setLoginShown(true);
    }

    @SuppressLint("NewApi")
        @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("onCreateView, " + this.getClass().getSimpleName());
        Logger.debug("savedInstanceState: " + savedInstanceState);

        // 获取回调
        callback = WebActivityContainer.getLoginCallback();

		// 生成View对象
        View view = inflater.inflate(getResources().getIdentifier("iyw_fragment_web_login", "layout", appPackage), container, false);

        // Layout and view IDs are resolved by name at runtime. The layout is looked up in
        // appPackage, the WebView ID in the host activity's package.
        webView = view.findViewById(getResources().getIdentifier("yw_login_webview", "id", hostActivity.getPackageName()));
        webView.setRadius(this.width, this.height, 20.0f);
        // Registers this fragment as the page loader, so WebViewBase delivers load progress to
        // onProgress and cancellation to onCancel.
        webView.attachActivity(hostActivity, this);
        webView.setPageLoader(this);

		// webView 配置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 配置缓存
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // DOM storage lets the login page keep data in localStorage between loads.
        webView.getSettings().setDomStorageEnabled(true);

		// 配置加载URL
        loginUrl = getFragmentArgs().getString("PARAM_URL");

        // Uses the static activity, so this relies on onAttach having run.
        progressDialog = new ProgressDialog(activity, 0);
        progressDialog.setMessage("努力加载中...");
        progressDialog.show();

        // Device fields are collected into one JSON object, then sent URL-encoded as the single
        // extra_data form field.
        JSONObject extra_data = new JSONObject();
        try {
            extra_data.put("android_sdk_level", SdkManager.getInstance().getSdkIdString());
            extra_data.put("android_version", SdkManager.getInstance().getOsVersion());
            extra_data.put("device_id", SdkManager.getInstance().getUuid());
            extra_data.put("device_name", SdkManager.getInstance().getDeviceModel());
            extra_data.put("imei", SdkManager.getInstance().getDeviceSerial());
            extra_data.put("ip_addr", NetworkUtil.getIpAddress());
            extra_data.put("os", "Android");
            extra_data.put("jh_channel", SdkManager.getInstance().getChannelId());
            extra_data.put("sdk_version", SdkManager.getInstance().getSdkVersion());

            // 拼接本地保存的历史账号
            personService = new PersonService(activity);
            savedAccounts = personService.query("user", null, null);
            // Builds the JSON object text by hand, one "name":"pass" entry per saved row. For
            // example, rows (a,1) and (b,2) give {"a":"1","b":"2"} once the trailing comma is cut.
            // A missing value becomes the quoted text "null", and duplicate names stay as
            // duplicate keys.
            String historyAccount = "{";
            for (Iterator it = savedAccounts.iterator(); it.hasNext(); ) {
                Map<String, Object> map = (Map<String, Object>) it.next();
                historyAccount = historyAccount + JSONObject.quote(String.valueOf(map.get("name"))) + ":" + JSONObject.quote(String.valueOf(map.get("pass"))) + ",";
            }
            // If any row was appended, the last character is a comma and is replaced by the
            // closing brace; with no rows the result is "{}".
            if (!"{".equals(historyAccount)) {
                historyAccount = historyAccount.substring(0, historyAccount.length() - 1) + "}";
            } else {
                historyAccount = historyAccount + "}";
            }
            String jh_app_id = SdkManager.getInstance().getAppId();
            String jh_channel = SdkManager.getInstance().getChannelId();
            // Form-encoded POST body with four UTF-8 URL-encoded fields. Any exception here,
            // including from building extra_data, skips postUrl, so the page is never requested.
            String postData = "extra_data=" + URLEncoder.encode(extra_data.toString(), "UTF-8") +
                    "&jh_app_id=" + URLEncoder.encode(jh_app_id, "UTF-8") +
                    "&jh_channel=" + URLEncoder.encode(jh_channel, "UTF-8") +
                    "&historyAccount=" + URLEncoder.encode(historyAccount, "UTF-8");

            webView.postUrl(loginUrl, postData.getBytes("UTF-8"));
        }catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onProgress(int progress) {
        // Progress arrives from WebViewBase through the ChangeListener registration made in
        // onCreateView.
        if (progress > 60) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCancel() {
    }


    /**
     * Static hook that evaluates script in the current page. It returns silently when no WebView
     * exists and runs the load on the UI thread, as WebView calls require.
     */
    public static void runJavaScript(final String str) {
        if (webView == null) {
            return;
        }
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    webView.getUrl();
                    // The "javascript:" scheme makes loadUrl evaluate str in the loaded page
                    // instead of navigating.
                    webView.loadUrl("javascript:" + str);
                }
            });
            return;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            return;
        }
    }

    /**
     * 注册成功上报
     */
    private void reportRegistration(String who)
    {
        String appid  = SdkInfo.getInstance().getAppKey();
        String channelid = SdkManager.getInstance().getChannelId();
        String device_id = DeviceInfo.getImei(hostActivity);
        String inip = NetworkUtil.getIpAddress();
        String isTablet = String.valueOf(DeviceInfo.isTablet(hostActivity));
        String mac = SdkManager.getInstance().getMacAddress();
        String network = NetworkUtil.getNetworkType(hostActivity);
        String op = DeviceInfo.getOperatorName(hostActivity);
        String bundleid = UnionSDK.getInstance().getInitContext().getPackageName();
        String devicetype = DeviceInfo.getModel();
        String osversion = DeviceInfo.getReleaseVersion();
        // Milliseconds since the epoch, sent as text.
        String time = String.valueOf(System.currentTimeMillis());
        String uuid = SdkManager.getInstance().getUuid();
        String androidid = DeviceInfo.getAndroidId(UnionSDK.getInstance().getInitContext());

        OkHttpUtils.post().url(Constants.URL.REGED_LOG)
                .addParams("appid", appid)
                .addParams("channelid", channelid)
                .addParams("device_id", device_id)
                .addParams("inip", inip)
                .addParams("istablet", isTablet)
                .addParams("mac", mac)
                .addParams("network", network)
                .addParams("op", op)
                .addParams("bundleid", bundleid)
                .addParams("devicetype", devicetype)
                .addParams("os", "android")
                .addParams("osversion", osversion)
                .addParams("time", time)
                .addParams("what", "reged")
                .addParams("who", who)
                .addParams("uuid", uuid)
                .addParams("androidid", androidid)
                .build()
                .execute(new StringCallback()
                {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(String s, int i)
                    {
                        Logger.debug("start success");
                    }
                });

    }


    /**
     * Draws the host activity's decor view into a bitmap of the same size and writes it as
     * <name>.png under DCIM/Camera on external storage. A media-scan broadcast follows so the
     * image appears in the gallery. Returns true only when PNG compression succeeded; compression
     * failure or an IO error returns false.
     */
    private boolean saveScreenshot(String name) {
        boolean result = false;
        String path = Environment.getExternalStorageDirectory()+"/DCIM/Camera/";

        View _view = hostActivity.getWindow().getDecorView();

        Bitmap bmp = Bitmap.createBitmap(_view.getWidth(),_view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        _view.draw(canvas);

        // Named after the user name, so a second save for the same user overwrites the earlier
        // file.
        File file = new File(path, name+".png");

        File filePath = new File(path);
        if(!filePath.exists()){
            filePath.mkdirs();
        }
        try {

            FileOutputStream fos=new FileOutputStream(file);
            // 此处采用PNG进行压缩并输出文件
            if(bmp.compress(Bitmap.CompressFormat.PNG, 90, fos)){
                fos.flush();
                fos.close();

                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                hostActivity.sendBroadcast(intent);
                result = true;
            } else {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Parses the page's result. optString yields "" for missing keys, so a partial payload still
     * saves a user with empty fields; only malformed JSON is caught, and then nothing below runs.
     * For example,
     * {"operationType":"autoLogin","user_name":"u","session_id":"s","enc_pwd":"p","user_id":"9"}
     * saves u/p, reports who=9, saves u.png, fires the callback and finishes.
     */
    public void handleLoginResult(String data) {
        try {
            JSONObject json = new JSONObject(data);
            String operationType = json.optString("operationType");
            String sessionId = json.optString("session_id");
            String user_name = json.optString("user_name");
            String encryptedPassword = json.optString("enc_pwd");

            UserInfo userInfo = new UserInfo();
            userInfo.setUserName(user_name);
            userInfo.setPassword(encryptedPassword);

            // 保存用户信息
            UserManager.getInstance().saveUser(hostActivity, userInfo, null);

            // Only the exact value "autoLogin" takes this path; any other or missing type goes to
            // the normal login branch.
            if("autoLogin".equals(operationType)) {
                if (RateRule.holder.isEnabled()) {
                    UnionSDK.getInstance().getTTSDK().register("account", true);
                }

                reportRegistration(json.optString("user_id"));

                // Taken before finish() so the login screen is still drawn into the bitmap.
                boolean isSuc = saveScreenshot(user_name);

                if(isSuc){
                    // The screenshot screen opens only when the file was actually written.
                    ActivityContainer.open(hostActivity, ActionType.SCREEN_SHOTS, null, null);
                }

                // The callback fires before finish() in both branches.
                callback.onFinished(Constants.User.LOGIN_SUCCESS, UserInfo.buildAuthorizeJson(user_name, sessionId));
                hostActivity.finish();
            }else {
                callback.onFinished(Constants.User.LOGIN_SUCCESS, UserInfo.buildAuthorizeJson(user_name, sessionId));

                // 查询绑定手机信息并打开公告
                checkPhoneBinding(user_name);

                showLoginSuccessPopup();
                hostActivity.finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a transparent success popup at the top centre of the first root view found, dismisses
     * it after 4000 ms, and falls back to a short toast when no root view exists or showing fails.
     */
    public void showLoginSuccessPopup() {
        LoginSuccessWindow loginSuccessWindow = new LoginSuccessWindow(UnionSDK.getInstance().getInitContext());
        final PopupWindow popupWindow = new PopupWindow(loginSuccessWindow, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.update();
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setTouchable(true);

        View rootView = null;
		if (rootView == null) {
            // Tries the init context's content view, then its window root, then the same two on
            // the login context.
            rootView = UnionSDK.getInstance().getInitContext().getWindow().getDecorView().findViewById(android.R.id.content);
            if (rootView == null) {
                Logger.debug("Login RootView one is NULL");
                rootView = UnionSDK.getInstance().getInitContext().getWindow().getDecorView().getRootView();
            }
            if (rootView == null) {
                Logger.debug("Login RootView two is NULL");
                rootView = UnionSDK.getInstance().getLoginContext().getWindow().getDecorView().findViewById(android.R.id.content);
            }
            if (rootView == null) {
                Logger.debug("Login RootView three is NULL");
                rootView = UnionSDK.getInstance().getLoginContext().getWindow().getDecorView().getRootView();
            }
        }
        if (rootView == null) {
            Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
        }else {

            try {
				// The animation style is resolved by name. Any exception while styling or showing
				// falls back to the toast and an error log.
				int dialogAnimstyle = ResourceUtil.getStyle(UnionSDK.getInstance().getInitContext(), "yw_login_popwin_anim_style");
                popupWindow.setAnimationStyle(dialogAnimstyle);
                popupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                // Handler() binds to the calling thread's Looper, so this must run on a looper
                // thread such as the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popupWindow.dismiss();
                    }
                }, 4000);
            } catch (Exception ex) {
                Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
                Logger.error("LoginFragment.java LoginSuccessWindow Load Fail\n" + ex.getMessage());
            }
        }
    }

    /**
     * A cached bind state of 1 goes straight to the bulletin without a server call. Otherwise the
     * server decides: NO_BIND_TEL opens phone binding and caches 0, BINDED_TEL caches 1 and shows
     * the bulletin, and 0 toasts the server message and shows the bulletin. Any other code does
     * nothing.
     */
    private void checkPhoneBinding(String userName) {
        if (BindPhoneFragment.getBindState() == 1) {
            BulletinFragment.showBulletin(activity);
        } else {
            AccountApi.getInstance().checkBoundPhone(userName, new ICallback() {
                @Override
                public void onFinished(int resultCode, JSONObject jsonRes) {
                    if (resultCode == Constants.User.NO_BIND_TEL) {
                        ActivityContainer.open(activity, ActionType.BIND_PHONE, null, null);
                        Logger.debug("需要绑定手机");
                        BindPhoneFragment.saveBindState(0);
                    } else if (resultCode == Constants.User.BINDED_TEL) {
                        Logger.debug("已绑定了手机");
                        BindPhoneFragment.saveBindState(1);
                        BulletinFragment.showBulletin(activity);
                    } else if (resultCode == 0) {
                        try {
                            // If the response has no "msg", getString throws and the toast is
                            // skipped, but the bulletin below still shows.
                            Toast.makeText(activity, jsonRes.getString("msg"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        BulletinFragment.showBulletin(activity);
                    }
                }
            });
        }
    }

    /**
     * Removes every cookie so a later login page starts without the previous session. It then
     * detaches the clients, disables JavaScript, clears the cache including disk files and
     * destroys the WebView. CookieSyncManager.createInstance must precede getInstance on older API
     * levels.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearCache(true);
        webView.destroy();
        // With the static reference cleared, later runJavaScript calls return without doing
        // anything.
        webView = null;
    }
}
