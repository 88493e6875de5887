package com.brivovex.sdk.union.ui.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brivovex.sdk.union.common.Logger;

@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class LianlianWebviewActivity extends Activity{

	private WebView webView;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;

	private String payUrl;


	private String pendingUrl = "";
	private boolean pendingFlag = false;
	public static String payTag="WapPay";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching Intent must carry extras with a PARAM_URL string, because initWebView and
		// onResume call startsWith on payUrl.
		payUrl = this.getIntent().getExtras().getString("PARAM_URL");

		webView = new WebView(this);
		webView.setWebViewClient(new PayWebViewClient());

		// On API levels 11 through 16 the system WebView registers JavaScript objects under these
		// names, so they are removed before the page loads.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			try {
				webView.removeJavascriptInterface("searchBoxJavaBridge_");
				webView.removeJavascriptInterface("accessibility");
				webView.removeJavascriptInterface("accessibilityTraversal");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		initWebView(pendingUrl);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void initWebView(String url){
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		webView.getSettings().setJavaScriptEnabled(true);

		// The choice is made from payUrl alone: http(s) loads inside the WebView, and any other
		// scheme is offered to whatever app handles it.
		if(payUrl.startsWith("http://") || payUrl.startsWith("https://")){
			webView.loadUrl(payUrl);
		}
		else {
			Logger.debug("initWebView:"+payUrl);
			try {
				Logger.debug("weixin url:"+payUrl);
				//调用第三方支付应用，如安装了微信则直接调起微信App
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(payUrl));
				startActivity(intent);
			}catch(Exception e){
				e.printStackTrace();
				//未安装相应支付应用
				if(payUrl.startsWith("weixin://wap/pay?")){
					Toast.makeText(LianlianWebviewActivity.this,"未安装微信，请检查", Toast.LENGTH_SHORT).show();
				}
			}
		}

		// The dialog is shown here right after loading begins; onPageStarted re-shows it for later
		// http(s) pages.
		progressDialog = ProgressDialog.show(this, null, "正在加载,请稍后...");
		alertDialog = new AlertDialog.Builder(this).create();

		// 将Java对象映射到JS对象
		webView.addJavascriptInterface(new PayResultBridge(), "android");

		setContentView(webView);
	}


	// Exposed to page script as "android", so a page can call android.onPayResult(n); the value is
	// only logged, and any result dismisses the dialog and closes the activity.
	class PayResultBridge {
		@JavascriptInterface
		public void onPayResult(int result) {
			Logger.debug("on pay Result:" + result);
			if (progressDialog != null&&progressDialog.isShowing() && !isFinishing()) {
				progressDialog.dismiss();
			}
			finish();
		}
	}

	class PayWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.debug("lianlian url:" + url);
			// Non-http(s) navigations are launched externally, and returning true keeps the
			// WebView from loading them itself. The finally block stores the URL in payUrl even
			// when the launch fails, so onResume can still act on it.
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				try {

					Logger.debug("weixin url:"+url);
					//调用第三方支付应用，如安装了微信则直接调起微信App
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					Logger.debug("xzzz");

				}catch(Exception e){
					e.printStackTrace();
					//未安装相应支付应用
					if(url.startsWith("weixin://wap/pay?")){
						Toast.makeText(LianlianWebviewActivity.this,"未安装微信，请检查", Toast.LENGTH_SHORT).show();
					}
				}finally{
					//记录跳转的支付地址，供onResume判断
					payUrl = url;
				}

				return true;
			}
			else{
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.debug("onPageStarted:"+url);
			// Only http(s) pages drive the dialog, matching the URLs the WebView actually loads.
			if (!isFinishing() && (url.startsWith("http://")
					|| url.startsWith("https://"))) {
				if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
					progressDialog.show();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.debug("onPageFinished:"+url);
			if (!isFinishing() && (url.startsWith("http://")
					|| url.startsWith("https://"))) {
				if (progressDialog != null && progressDialog.isShowing()
						&& !isFinishing()) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Reuses the single AlertDialog built in initWebView, so a later error overwrites the
			// earlier message; the "ok" button only closes the dialog.
			Toast.makeText(LianlianWebviewActivity.this, "网页加载出错", Toast.LENGTH_LONG).show();
			alertDialog.setTitle("Error");
			alertDialog.setMessage(description);
			alertDialog.setButton("ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("onResume");
		if (progressDialog != null && progressDialog.isShowing() && isFinishing()) {
			progressDialog.dismiss();
		}
		// After a weixin pay URL was launched, the next resume means the user came back from that
		// app, so the WebView is detached and destroyed and the activity finishes. This also
		// happens on the first resume when PARAM_URL itself used that scheme.
		if (payUrl.startsWith("weixin://wap/pay?")&&webView!=null) {
			ViewGroup parent = (ViewGroup)webView.getParent();
			if (parent != null) {
				parent.removeView(webView);
				webView.destroy();
			}
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.debug("onStart");
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// onResume may already have destroyed this WebView; it is destroyed here in every case.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();
		}
	}
}
