/*
 * Decides which navigations the WebView handles itself, sends other schemes to the system, and
 * notifies a loader when a page finishes.
 */
package com.brivovex.sdk.union.ui.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.ui.loader.ChangeListener;

public class WebViewBaseClient extends WebViewClient {

	private Context context;

	private ChangeListener pageLoader;

	public WebViewBaseClient(Context context) {
		this.context = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean override = false;
		Logger.debug("webview client:" + url);
		// A URL starting with http (which covers https too) returns false, so the WebView loads
		// it. Other schemes go out as a browsable VIEW intent; if starting it throws, the error is
		// logged and false is returned.
		if (url.startsWith("http") || url.startsWith("https")) {
		} else {
			try {
				// 防止找不到手机未安装指定协议的程序导致程序崩溃
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				context.startActivity(intent);
				override = true;
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
		return override;
	}

	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// pageLoader is null until setPageLoader runs, so it must be set before the first page
		// finishes.
		pageLoader.onCancel();
	}

	public void setPageLoader(ChangeListener pageLoader) {
		this.pageLoader = pageLoader;
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Delegates to the default handling, which cancels the load on a certificate error.
		super.onReceivedSslError(view, handler, error);
	}
}
