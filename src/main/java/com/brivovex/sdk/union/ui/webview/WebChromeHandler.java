/*
 * Forwards each page's load progress to the ChangeListener set through setPageLoader. It also
 * handles the page's file-chooser requests, but only when it was built with a WebViewActivity.
 */
package com.brivovex.sdk.union.ui.webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brivovex.sdk.union.ui.loader.ChangeListener;

/**
 * Reports page progress to the page loader. In WebViewActivity a page's file chooser opens with
 * request code 10000, which the activity's onActivityResult hands back to the page.
 */
public class WebChromeHandler extends WebChromeClient {

    /**
     * This stays null after the no-argument constructor, so such a handler always refuses file
     * choosers.
     */
    private Context context;
    private ChangeListener pageLoader;

    public WebChromeHandler() {
    }

    public WebChromeHandler(Context context) {
        this.context = context;
    }

    public void setPageLoader(ChangeListener pageLoader) {
        this.pageLoader = pageLoader;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        pageLoader.onProgress(newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (!(context instanceof WebViewActivity)) {
            // Returning false tells WebView the chooser is not handled, and the page's callback is
            // not kept.
            return false;
        }
        WebViewActivity activity = (WebViewActivity) context;
        // The callback is stored before the chooser starts so the activity still has it when the
        // result comes back.
        activity.setFilePathCallbacks(filePathCallback);
        activity.startActivityForResult(fileChooserParams.createIntent(), 10000);
        return true;
    }
}
