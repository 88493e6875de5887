/*
 * Runs the SDK's web pages, such as the user center and the pay flow, in a WebViewBase and acts on
 * callbacks from page script through the JsBridge listener interfaces. invokePay turns a page's
 * order request into a PayManager call, then maps its result code to toasts, a report to the
 * payment-log server, and a result sent to the game through PayManager's callback. The static
 * payInProgress flag blocks a second pay request until dismissPayDialog clears it.
 * onActivityResult forwards results to PayManager and completes pending file-chooser callbacks.
 * The static appContext points at the most recently created instance and is used for dialogs and
 * toasts shown from callbacks.
 */
package com.brivovex.sdk.union.ui.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.Toast;

import com.brivovex.sdk.union.SdkManager;
import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.DeviceInfo;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.RateRule;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.pay.PayManager;
import com.brivovex.sdk.union.ui.ThrottledClickListener;
import com.brivovex.sdk.union.ui.floatwidget.ScreenUtil;
import com.brivovex.sdk.union.ui.loader.ChangeListener;
import com.brivovex.sdk.union.util.NetworkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
@SuppressWarnings("unused")
@SuppressLint("JavascriptInterface")
public class WebViewActivity extends Activity implements
		ChangeListener, JsBridge.PageLoadListener, JsBridge.PayResultListener {

	/**
	 * Set in each onCreate, so it holds the latest instance; getAppContext exposes it to other
	 * classes.
	 */
	private static Context appContext;
	private WebViewBase webView;
	private ProgressDialog payProgressDialog;
	/**
	 * Static, so it is shared by all instances; set by invokePay and reset only in
	 * dismissPayDialog.
	 */
	private static boolean payInProgress = false;
	ProgressDialog loadingDialog;

	private String payUrl;
	private String transactionId;

	/**
	 * Single-Uri callback, completed in onActivityResult when filePathCallbacks is not set.
	 */
	private ValueCallback<Uri> filePathCallback;
	/**
	 * Multi-Uri callback, set through setFilePathCallbacks and always preferred over
	 * filePathCallback.
	 */
	private ValueCallback<Uri[]> filePathCallbacks;

	private Dialog payQuitDialog;

	public void setFilePathCallbacks(ValueCallback<Uri[]> filePathCallbacks) {
		this.filePathCallbacks = filePathCallbacks;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(SdkInfo.getInstance().getOrientation());

		webView = new WebViewBase(this);
		// Registers this activity for page-load progress; onProgress uses it to hide the loading
		// dialog.
		webView.setPageLoader(this);


		// On API levels 11 through 16 the system WebView registers JavaScript objects under these
		// names, so they are removed before any page loads.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			try {
				webView.removeJavascriptInterface("searchBoxJavaBridge_");
				webView.removeJavascriptInterface("accessibility");
				webView.removeJavascriptInterface("accessibilityTraversal");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The launching Intent must carry extras with a PARAM_URL string; onBackPressed compares
		// it with the user-info URL prefix.
		payUrl = getIntent().getExtras().getString("PARAM_URL");
		webView.loadUrl(payUrl);
		Logger.debug("webview:"+payUrl);
		setContentView(webView);
		webView.setQuitInterface(this);
		webView.setWebPayInterface(this);

		// Dismissed by onProgress once progress passes 60.
		loadingDialog = new ProgressDialog(this, 0);
		loadingDialog.setMessage("努力加载中...");
		loadingDialog.show();

		appContext = this;
	}

	@Override
	@SuppressLint("NewApi")
	public void onBackPressed() {
		Logger.debug(this.getClass().getSimpleName()+", onBackPressed");
		int userInfoLength = WebUrls.userInfoUrl.length();
		// Web history is followed first, except on pages under the user-center URL. On a pay page,
		// where payUrl starts with the user-info URL and is strictly longer than it, the quit
		// dialog is shown instead of closing. For example, a 20-character prefix needs a payUrl of
		// at least 21 characters that begins with it.
		if (webView.canGoBack() && !webView.getUrl().startsWith(WebUrls.userCenterUrl)) {
			webView.goBack();
		}else if(payUrl != null && payUrl.length() > userInfoLength && payUrl.substring(0, userInfoLength).equals(WebUrls.userInfoUrl)){
			Logger.debug(this.getClass().getSimpleName()+", on pay webview, back press");
			showPayQuitDialog();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onQuit() {
		finish();
	}

	@Override
	public void onBackToGame() {
		Logger.debug("back2Game");
		finish();// 销毁当前界面
	}

	@Override
	public void onBackToLastPage() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Logger.debug("back2LastPage");
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});

	}

	@Override
	public void onProgress(int progress) {
		// A page at 61 percent or more counts as loaded; calling dismiss again on later progress
		// has no effect.
		if (progress > 60) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onCancel() {
		Logger.debug("onPageFinished");
	}
	@Override
	public void invokePay(final int payWay, final String orderParams) {
		// A request that arrives while payInProgress is true is dropped without any callback to
		// the page.
		if(!payInProgress){
			payInProgress = true;

			// 调用返回到主线程执行
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Logger.info("WebViewActivity, invokePay");
					try {
						//显示加载对话框
						payProgressDialog = ProgressDialog.show(appContext, null, "努力加载中，请稍候……", true, false);

						String payWayName = getPayWay(payWay);
						// Invalid JSON in orderParams throws here and lands in the outer catch,
						// which shows a toast and clears the in-progress flag.
						final JSONObject json = new JSONObject(orderParams);
						PayManager.getInstance().invokePay(WebViewActivity.this, payWay, payWayName, json, new ICallback(){

							@Override
							public void onFinished(int retCode, JSONObject data) {
								Logger.debug("WebViewActivity, pay finished. retCode: " + retCode + ", data: " + data);
								// Each result code decides whether the activity closes: success
								// and unknown finish it, while fail and network error leave the
								// pay page open for another try.
								switch(retCode){
									case Constants.Pay.PAY_SUCCESS:
										//支持类似 TT SDK这样的第三方购买统计
										HashMap<String, Object> orderInfo = PayManager.getInstance().getPayParams();
										String orderName = String.valueOf(orderInfo.get("product"));
										String orderID = String.valueOf(orderInfo.get("product_id"));
										String payType = String.valueOf(payWay);
										float yuanMount = Float.valueOf(String.valueOf(orderInfo.get("total_fee")))/100;
										// The purchase is reported to the statistics SDK only when
										// the rate rule is enabled, with the coin count from its
										// exchange rate: a rate giving 60.0 for 6.0 yuan reports
										// 60 coins.
										if(RateRule.holder.isEnabled()){
											int gameCoinAmount = (int)RateRule.holder.getExchangeRate(yuanMount);
											UnionSDK.getInstance().getTTSDK().purchase(orderName, orderName, orderID, 1, payType, "RMB", true, gameCoinAmount);
										}
										Toast.makeText(WebViewActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
										String payTypeName = JsBridge.getPayType();
										transactionId = JsBridge.getTransactionId();
										float totalFee = JsBridge.getTotalFee();
										Logger.debug("orderFinish transactionId:"+transactionId+"   payWay:"+String.valueOf(payTypeName)+"   totalFee:"+totalFee);
										// The report is sent in the background; its outcome does
										// not affect the success result sent on the next line.
										reportPaymentLog(transactionId,payTypeName,totalFee,payWay);//在服务器进行记录
										
										PayManager.getInstance().getCallback().onFinished(Constants.Pay.PAY_SUCCESS, buildResultJson("支付成功"));
										finish();
										break;
									case Constants.Pay.PAY_FAIL:
										// When data is present its "msg" string is toasted and
										// data goes to the callback unchanged; otherwise a generic
										// failure JSON is built.
										if(data!=null)
											try {
												Toast.makeText(WebViewActivity.this, data.getString("msg"), Toast.LENGTH_SHORT).show();
											} catch (JSONException e) {
												e.printStackTrace();
											}
										else
											Toast.makeText(WebViewActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

										PayManager.getInstance().getCallback().onFinished(Constants.Pay.PAY_FAIL, data==null?buildResultJson("支付失败"):data);
										break;
									case Constants.Pay.PAY_INPROGRESS:
										Toast.makeText(WebViewActivity.this, "支付中..", Toast.LENGTH_SHORT).show();
										//主动查询订单状态
										OkHttpUtils.get().url(Constants.Pay.CHECKING_ORDER_URL).addParams("order_sn",JsBridge.getTransactionId()).build().execute(new StringCallback() {
											@Override
											public void onResponse(Object response, int id) {
												handleResponse((String)response,id);
											}

											@Override
											public void onError(Call call, Exception e, int id) {
												onFinished(Constants.Pay.PAY_UNKNOWN,null);
											}

											public void handleResponse(String result, int id) {

												try {
													Logger.debug("WXPay jsonData:" +result);
													JSONObject json = new JSONObject(result);
													String status = json.get("ret").toString();
													String order_status=json.get("content").toString();

													if(order_status.equals("1")){
														onFinished(Constants.Pay.PAY_SUCCESS,null);
													}else{
														onFinished(Constants.Pay.PAY_FAIL,buildResultJson("支付取消"));
													}
												} catch (JSONException e) {
													e.printStackTrace();
													onFinished(Constants.Pay.PAY_UNKNOWN,null);
												}
											}
										});

										break;
									case Constants.Pay.PAY_NET_WORK_ERROR:
										Toast.makeText(WebViewActivity.this, "网络异常~", Toast.LENGTH_LONG).show();
										PayManager.getInstance().getCallback().onFinished(Constants.Pay.PAY_FAIL, buildResultJson("网络异常~"));
										break;
									// There is no break, so execution falls into default and the
									// failure callback is sent as well as the toast and finish.
									case Constants.Pay.PAY_UNKNOWN:
										Toast.makeText(appContext, "网络请求失败 订单结果未知\n具体结果以游戏币到账为准", Toast.LENGTH_LONG).show();
										finish();
									default:
										PayManager.getInstance().getCallback().onFinished(Constants.Pay.PAY_FAIL, buildResultJson("支付失败"));
										break;
									// The returned order string is loaded as a URL in the WebView
									// to move on to the chosen payment method; a missing "order"
									// key is only logged.
									case Constants.Pay.GET_ORDER_SUCCESS:
										// 跳转支付方式
										try {
											String order = data.getString("order");
											webView.loadUrl(order);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										break;
								}
								// Runs after every result code, so the flag is reset even for
								// codes that leave the activity open.
								dismissPayDialog();
							}
						});
					} catch (Exception e) {
						Toast.makeText(WebViewActivity.this, "获取订单参数出错", Toast.LENGTH_LONG).show();
						e.printStackTrace();
						Logger.error("WebViewActivity, invokePay error: " + e.getMessage());
						dismissPayDialog();
					}
				}
			});
		}
	}
	/**
	 * Sends a payment event with device, network and user fields to the payment-log server as a
	 * form POST; failures are only printed. "who" comes from last_user in the YuewanConfig
	 * preferences and is empty when none is stored.
	 */
	private void reportPaymentLog(String transactionID,String paymentType,float amount,int payWay) {
		SharedPreferences preferences = getSharedPreferences("YuewanConfig",
				Context.MODE_PRIVATE);
		String appid = SdkInfo.getInstance().getAppKey();
		String channelid = SdkManager.getInstance().getChannelId();
		String deviceID = DeviceInfo.getImei(this);
		String inip = NetworkUtil.getIpAddress();
		String istablet = DeviceInfo.isTablet(this)+"";
		String mac = SdkManager.getInstance().getMacAddress();
		String network = NetworkUtil.getNetworkType(this);
		String op = DeviceInfo.getOperatorName(this);
		Point point = ScreenUtil.getScreenSize(this);
		String screen = point.x + "*" + point.y;
		String packageName = this.getPackageName();
		String phoneModel = DeviceInfo.getModel();
		String platform = "android";
		String os = DeviceInfo.getReleaseVersion();
		String paytype = String.valueOf(payWay);
		// The float yuan amount goes back to integer fen, cut toward zero: 6.0 gives "600".
		String currencyAmount = (int)(amount*100)+"";
		String time = System.currentTimeMillis()+"";
		String transactionid =  transactionID;
		String what = "payment";
		String who = preferences.getString("last_user", "");

		String uuid = SdkManager.getInstance().getUuid();
		String androidid = DeviceInfo.getAndroidId(this);

		OkHttpUtils.post().url(Constants.URL.PAYMENT_LOG)
				.addParams("appid", appid)
				.addParams("channelid", channelid)
				.addParams("currencyamount", currencyAmount)
				.addParams("device_id", deviceID)
				.addParams("inip", inip)
				.addParams("istablet", istablet)
				.addParams("mac", mac)
				.addParams("network", network)
				.addParams("op", op)
				.addParams("paytype", paytype)
				.addParams("paymenttype", paymentType)
				.addParams("bundleid", packageName)
				.addParams("devicetype", phoneModel)
				.addParams("os", platform)
				.addParams("osversion", os)
				.addParams("time", time)
				.addParams("transactionid", transactionid)
				.addParams("what", what)
				.addParams("who", who)
				.addParams("uuid", uuid)
				.addParams("androidid", androidid)

				.build().execute(new StringCallback() {
			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String)response,id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				e.printStackTrace();
			}

			public void handleResponse(String result, int id) {
				Logger.debug("start success");
			}
		});
	}
	@Override
	public void onPayResult(int state) {
		final int result = state;
		//调用返回到主线程执行
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A state of 1 means success; every other value is reported as a failure with null
				// data. Both close the activity.
				if(result == 1){
					Toast.makeText(WebViewActivity.this, "支付成功", Toast.LENGTH_LONG).show();
					PayManager.getInstance().getCallback().onFinished(Constants.Pay.PAY_SUCCESS, null);
				}else{
					Toast.makeText(WebViewActivity.this, "支付失败", Toast.LENGTH_LONG).show();
					PayManager.getInstance().getCallback().onFinished(Constants.Pay.PAY_FAIL, null);
				}
				finish();
			}
		});
	}

	private String getPayWay(int payWay) {
		return PayManager.getInstance().getPayWay(payWay);
	}

	@Override
	public void showPayQuitDialog() {
		Logger.debug(this.getClass().getSimpleName()+", pay quit dialog call");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// One dialog is kept across calls, but its layout is inflated again and its
				// listeners set again on each call.
				if(payQuitDialog == null){
					payQuitDialog = new Dialog(
							WebViewActivity.this, 
							android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
				}
				// Layout and view ids are found by name at runtime with getIdentifier, so the
				// resources must exist in the host app's package.
				View view = LayoutInflater.from(WebViewActivity.this)
						.inflate(
								getResources().getIdentifier("iyw_dialog_pay_quit",
										"layout", getPackageName()), null);
				payQuitDialog.setContentView(view);
				payQuitDialog.getWindow().setGravity(Gravity.CENTER);
				payQuitDialog.setCancelable(true);

				Button continueBtn = view
						.findViewById(getResources().getIdentifier(
								"jh_dialog_pay_quit_btn_continue", "id",
								getPackageName()));
				Button quitBtn = view
						.findViewById(getResources().getIdentifier(
								"jh_dialog_pay_quit_btn_close", "id",
								getPackageName()));

				continueBtn.setOnClickListener(new ThrottledClickListener() {

					@Override
					public void onSingleClick(View v) {
						payQuitDialog.dismiss();
					}
				});
				quitBtn.setOnClickListener(new ThrottledClickListener() {

					@Override
					public void onSingleClick(View v) {
						Toast.makeText(WebViewActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
						payQuitDialog.dismiss();
						// Cleared so that a later call builds a new dialog; the cancel result goes
						// to the game before the activity closes.
						payQuitDialog = null;
						PayManager.getInstance().getCallback().onFinished(Constants.Pay.PAY_CANCEL, null);
						finish();
					}
				});

				payQuitDialog.show();
			}
		});
	}

	@Override
	protected void onResume() {
		Logger.debug("WebViewActivity onResume......");
		super.onResume();
		// Lets PayManager release its resources each time the activity comes back to the
		// foreground.
		PayManager.getInstance().release(appContext);
	}

	@Override
	protected void onDestroy() {
		Logger.debug("WebViewActivity onDestroy......");
		dismissPayDialog();
		webView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Logger.debug("WebViewActivity onPause......");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Logger.debug("WebViewActivity onStop......");
		super.onStop();
	}

	@Override
	protected void onStart() {
		Logger.debug("WebViewActivity onStart......");
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PayManager.getInstance().handleActivityResult(WebViewActivity.this, requestCode, resultCode, data);
		// Request code 10000 is the file-chooser request. The array callback takes priority, and a
		// cancelled or empty result reports null.
		if(requestCode==10000 && (filePathCallback!=null || filePathCallbacks!=null)){
			Uri result = ((data == null || resultCode != RESULT_OK) ? null : data.getData());
			if(filePathCallbacks != null){
				handleFileChooserResult(requestCode, resultCode, data);
			}else if(filePathCallback != null){
				filePathCallback.onReceiveValue(result);
				filePathCallback = null;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP) 
	private void handleFileChooserResult(int requestCode, int resultCode, Intent data){
		if(requestCode==10000 && filePathCallbacks != null){
			// Stays null when the user cancels, which the array callback receives as the "no
			// files" answer.
			Uri[] results = null;
			if (resultCode == RESULT_OK && data != null) {
				String dataString = data.getDataString();
				ClipData clipData = data.getClipData();

				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						results[i] = clipData.getItemAt(i).getUri();
					}
				}

				// When the Intent has both a data string and clip items, the single data URI
				// replaces the clip list built above.
				if (dataString != null)
					results = new Uri[]{Uri.parse(dataString)};
			}
			filePathCallbacks.onReceiveValue(results);
			filePathCallbacks = null;	
		}
	}

	public void dismissPayDialog(){
		// Also clears the shared payInProgress flag, which lets the next invokePay go ahead.
		if(payProgressDialog != null && payProgressDialog.isShowing()){
			payProgressDialog.dismiss();
		}
		payInProgress = false;
	}

	/**
	 * Always returns an object with a "msg" key; a null or empty msg gives {"msg":""}.
	 */
	public JSONObject buildResultJson(String msg) {
		JSONObject result = new JSONObject();
		try {
			result.put("msg", "");
			if (!TextUtils.isEmpty(msg)) {
				result.put("msg", msg);
			}
		} catch (Exception e) {
		}
		return result;
	}

	public static Context getAppContext(){
		return appContext;
	}


}
