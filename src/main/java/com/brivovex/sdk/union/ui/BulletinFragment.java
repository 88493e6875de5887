/*
 * Shows a server-supplied HTML bulletin in a fixed-height WebView. fetchBulletin posts config
 * parameters, stores the returned bulletin HTML in a static field, and retries failed requests.
 * showBulletin opens the container screen only once that field holds text, and onCreateView loads
 * the same text into the WebView. That static field is the state shared between the network
 * callback and the UI, so a fetch has to succeed before showBulletin does anything.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brivovex.sdk.union.SdkManager;
import com.brivovex.sdk.union.common.AppVersionUtils;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;
import com.brivovex.sdk.union.ui.webview.JsBridge;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class BulletinFragment extends BaseFragment
{
    /**
     * Created fresh on each onCreateView. PayRedirectClient destroys it when it hands off a
     * payment URL.
     */
    private WebView webView;

    /**
     * Static, so the retry budget is shared by every fetchBulletin call in the process. Nothing in
     * this class sets it back to zero.
     */
    private static int retryCount = 0;
    /**
     * HTML of the bulletin, written by fetchBulletin's success callback and read by showBulletin
     * and onCreateView. It is null until the first successful response.
     */
    private static String bulletin;

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Uses the activity stored on BaseFragment rather than the inflater's context, so
        // hostActivity must already be set when this view is built.
        LinearLayout rootView = new LinearLayout(hostActivity);

        this.webView = new WebView(hostActivity);

        // Applicable to android API through 11 to 16, remove "searchBoxJavaBridge_" vulnerability
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try
            {
                this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
                this.webView.removeJavascriptInterface("accessibility");
                this.webView.removeJavascriptInterface("accessibilityTraversal");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Full width, and 220 dp tall converted to pixels for the current screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ResourceUtil.dpToPx(hostActivity, 220.0F));

        this.webView.setLayoutParams(params);

        // With no bulletin text the WebView is still added but left blank. It gets neither the
        // bridge nor the settings that setupWebView applies.
        if (bulletin != null && !bulletin.isEmpty())
        {
            this.setupWebView();
        }
        // Padding is given in raw pixels, not dp.
        rootView.setPadding(10, 10, 10, 10);
        rootView.addView(this.webView);

        return rootView;
    }

    /**
     * Watches page loads to hand one payment URL scheme off to another app. The other overrides
     * only delegate to WebViewClient.
     */
    private class PayRedirectClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @SuppressLint("NewApi")
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            // A matching URL is sent to the system as an ACTION_VIEW intent, so whichever app
            // handles that scheme opens. The WebView is then detached from its parent and
            // destroyed, so this fragment's webView must not be used afterwards.
            if (url.startsWith("weixin://wap/pay?"))
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                BaseFragment.hostActivity.startActivity(intent);
                ((ViewGroup) view.getParent()).removeView(view);
                BulletinFragment.this.webView.destroy();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    private void setupWebView()
    {
        // Below API 17 a page's script reaches every public method of a bridge, getClass() too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            this.webView.addJavascriptInterface(new JsBridge(), "android");
        }
        WebSettings webSettings = this.webView.getSettings();

        // Script is needed both for the bulletin page and for calls into the JsBridge registered
        // above.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);

        // The HTML comes from the static string rather than a fetch, so the base URL and history
        // URL are both null.
        this.webView.loadDataWithBaseURL(null, BulletinFragment.bulletin, "text/html", "UTF-8", null);

        this.webView.setWebViewClient(new PayRedirectClient());

        this.webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    /**
     * Opens the container in bulletin mode only when a fetch has already stored non-empty HTML.
     * Otherwise the call does nothing.
     */
    @SuppressLint("NewApi")
    public static void showBulletin(Activity hostActivity)
    {
        if (bulletin != null && !bulletin.isEmpty())
        {
            ActivityContainer.open(hostActivity, ActionType.BULLETIN, null, null);
        }
    }

    /**
     * Posts the app key, SDK version and the app's version code to the config endpoint. The
     * response arrives asynchronously, so bulletin is not yet set when this method returns.
     */
    public static void fetchBulletin(final Context context)
    {
        OkHttpUtils.post()
                .url(Constants.URL.GET_CONFIG)
                .addParams("version", "201612052002")
                .addParams("appid", SdkInfo.getInstance().getAppKey())
                .addParams("os", "android")
                .addParams("sdk_version", SdkManager.getInstance().getSdkVersion())
                .addParams("game_version", String.valueOf(AppVersionUtils.getVersionCode(context)))
                .build()
                .execute(new StringCallback()
                {
                    @Override
                    public void onError(Call call, Exception e, int id)
                    {
                        Logger.info("getBulletinUrl Request Failure");

                        //retry
                        if (BulletinFragment.retryCount <= 5)
                        {
                            BulletinFragment.retryCount++;
                            fetchBulletin(context);
                        }
                    }

                    @Override
                    public void onResponse(String response, int id)
                    {
                        Logger.info("getBulletinUrl Request Success");
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);

                            // Expects a body shaped like {"content":{"bulletin_board":...}} and
                            // stores the bulletin_board value as a string. On a JSONException,
                            // such as a missing key, the previous bulletin value is kept.
                            bulletin = ((JSONObject) jsonObject.get("content")).get("bulletin_board").toString();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
    }


}
