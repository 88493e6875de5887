/*
 * Hosts SDK screens in a dialog-sized window and acts as the IBackPress, IFragmentChange and
 * Marker host that BaseFragment expects. launch starts it with an action type and data, and
 * onCreate sizes the window by orientation. onCreate then maps the action type to a code for
 * onResult, which acts only on code 16 by showing LoginWebFragment with the login URL and the
 * saved user bundle. The first login launch in the process also posts an sdkbegin report. Static
 * fields carry state across instances: loginShowing blocks a second login launch, and
 * loginCallback receives LOGIN_CANCEL when back closes a visible login screen.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.brivovex.sdk.union.SdkManager;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.DeviceInfo;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.floatwidget.ScreenUtil;
import com.brivovex.sdk.union.ui.loader.IBackPress;
import com.brivovex.sdk.union.ui.loader.Marker;
import com.brivovex.sdk.union.ui.loader.IFragmentChange;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;
import com.brivovex.sdk.union.ui.webview.WebUrls;
import com.brivovex.sdk.union.util.NetworkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class WebActivityContainer extends Activity implements IBackPress, IFragmentChange, Marker {

	/**
	 * These fields are static, so every instance shares them and they keep their values after the
	 * activity is destroyed.
	 */
	private static FragmentManager fragmentManager;
	private static FragmentTransaction fragmentTransaction;
	private static LoginWebFragment loginFragment;
	private static StartSwitchFragment accountFragment;
	private static QuitFragment quitFragment;
	private static AutoLoginFragment autoLoginFragment;
	private static Activity instance;
	private static ICallback loginCallback;

	/**
	 * Set after the login screen is placed and cleared by onBackPressed, onDone and onDestroy;
	 * while it is set, launch drops further login requests.
	 */
	private static boolean loginShowing = false;
	/**
	 * Static, so the sdkbegin report is sent once per process, on the first login launch.
	 */
	private static boolean firstLaunch = true;

	private static BindPhoneFragment bindPhoneFragment;

	/**
	 * Dialog size computed in onCreate and passed to LoginWebFragment.setRadius.
	 */
	private int dialogWidth, dialogHeight;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setGravity(Gravity.CENTER);
		// requestFeature has to come before setContentView, or the framework throws
		// AndroidRuntimeException.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(this.getResources().getIdentifier("iyw_activity_web_container", "layout", getPackageName()));
		setRequestedOrientation(SdkInfo.getInstance().getOrientation());

		instance = this;
		//设置背景无边框
		window.getDecorView().setPadding(0,0,0,0);
		//设置布局位置
		WindowManager.LayoutParams params = window.getAttributes();
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		// Portrait takes the height over 2.5 and the width over 1.3: a 1080 by 2340 screen gives
		// 830 wide and 936 high. Landscape 2340 by 1080 gives 1300 wide and 830 high.
		if (SdkInfo.getInstance().getOrientation() ==  ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
			params.height = (int) (screenHeight / 2.5);
			dialogHeight = (int) (screenHeight / 2.5);
			params.width = (int) (screenWidth /  1.3);
			dialogWidth = (int) (screenWidth /  1.3);
		}else{
			params.height = (int) (screenHeight / 1.3);
			dialogHeight = (int) (screenHeight / 1.3);
			params.width = (int) (screenWidth /  1.8);
			dialogWidth = (int) (screenWidth /  1.8);
		}

		window.setAttributes(params);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// launch writes the action under TYPE and the data under ACTION_PARAMS. The action is
			// read back with ActionType.TYPE, and INVALID_TYPE, used when it is absent, matches no
			// case.
			int actionType = bundle.getInt(ActionType.TYPE, ActionType.INVALID_TYPE);
			switch (actionType) {
				case ActionType.LOGIN:
					if (firstLaunch) {
						firstLaunch = false;
						reportSdkBegin();
					}
					onResult(16, buildLoginParams());
					loginShowing = true;
					break;
				case ActionType.QUIT:
					// onResult acts only on code 16, so these actions open the window without
					// placing a fragment.
					onResult(19, null);
					break;
				case ActionType.BIND_PHONE:
					onResult(21, null);
					break;
				case ActionType.SCREEN_SHOTS:
					onResult(23, null);
					break;
				case ActionType.BULLETIN:
					onResult(24, null);
					break;
				case ActionType.START_SWITCH:
					onResult(25, null);
					break;
				default:
					break;
			}

		}
	}

	/**
	 * Posts device and app details to the sdkbegin log URL asynchronously. Success is only logged
	 * and errors are printed, with no retry. who is the last_user value from YuewanConfig, or
	 * empty when none was saved.
	 */
	private void reportSdkBegin(){
		SharedPreferences prefs = getSharedPreferences("YuewanConfig", MODE_PRIVATE);
		String appId = SdkInfo.getInstance().getAppKey();
		String channelId = SdkManager.getInstance().getChannelId();  //渠道号
		String deviceId =  DeviceInfo.getImei(this);
		String inip = NetworkUtil.getIpAddress();
		String istablet = String.valueOf(DeviceInfo.isTablet(this));  //是否为平板设备
		String mac = SdkManager.getInstance().getMacAddress();
		String network = NetworkUtil.getNetworkType(this); // network
		String op = DeviceInfo.getOperatorName(this); // op
		Point screenPoint = ScreenUtil.getScreenSize(this);// resolution
		// Width and height joined by an asterisk, for example 1080*2340.
		String resolution = screenPoint.x + "*" + screenPoint.y;  //分辨率
		String bundleid = getPackageName(); //包名
		String devicetype = DeviceInfo.getModel();
		String os = "android";  //操作系统
		String osversion =DeviceInfo.getReleaseVersion();  //系统版本
		String time = String.valueOf(System.currentTimeMillis());// time
		String who = prefs.getString("last_user", ""); //用户名
		String uuid = SdkManager.getInstance().getUuid();
		String androidid = DeviceInfo.getAndroidId(this);
		String what = "sdkbegin";
		OkHttpUtils.post().url(Constants.URL.SDKBEGIN_LOG)
				.addParams("appid",appId)
				.addParams("channelid",channelId)
				.addParams("device_id",deviceId)
				.addParams("inip",inip)
				.addParams("istablet",istablet)
				.addParams("mac",mac)
				.addParams("network",network)
				.addParams("op",op)
				.addParams("resolution",resolution)
				.addParams("bundleid",bundleid)
				.addParams("devicetype",devicetype)
				.addParams("os",os)
				.addParams("osversion",osversion)
				.addParams("time",time)
				.addParams("what",what)
				.addParams("who",who)
				.addParams("uuid",uuid)
				.addParams("androidid",androidid)
				.build().execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id){
				Logger.info("start success");
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				e.printStackTrace();
			}
		});
	}

	private Bundle buildLoginParams() {
		Bundle bundle = UserManager.getInstance().getSavedUserBundle(this);
		return bundle;
	}

	/**
	 * Only LOGIN is filtered. While loginShowing is set, the call returns without starting
	 * anything or storing the callback; otherwise the callback is kept for the login screen. For
	 * other action types the callback is not stored.
	 */
	public static void launch(Activity activity, int actionType, Bundle data,
							  ICallback callback) {
		switch (actionType) {
			case ActionType.LOGIN:
				if (!loginShowing) {
					loginCallback = callback;
				}else{
					return;
				}
				break;
		}
		Intent intent = new Intent();
		intent.setClass(activity, WebActivityContainer.class);
		intent.putExtra("TYPE", actionType);
		intent.putExtra("ACTION_PARAMS", data);
		activity.startActivity(intent);
	}

	@SuppressLint("NewApi")
	@Override
	public void onResult(int actionType, Bundle result) {
		// A fresh transaction for each call, stored in the static fields.
		fragmentManager = getFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();

		switch (actionType) {
			case 16: {
				// show login fragment
				Logger.verbose("change to LoginFragment");
				loginFragment = new LoginWebFragment();
				loginFragment.setRadius(dialogHeight,dialogWidth);
				// The static setter on BaseFragment makes this callback the one every fragment
				// sees.
				LoginWebFragment.setCallback(loginCallback);
				if (result == null) {
					// A null saved bundle is replaced with an empty one so the URL can still be
					// added.
					result = new Bundle();
				}
				// 传入要加载的URL
				result.putString("PARAM_URL",
						WebUrls.loginViewUrl);

				LoginWebFragment.setFragmentArgs(result);
				fragmentTransaction.replace(
						ResourceUtil.getId(this, "jh_container_layout_main_frame"),
						loginFragment);
				// Adds a back-stack entry, yet onBackPressed finishes the activity rather than
				// popping it while the login screen is visible.
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
				break;
		}
	}

	/**
	 * Consumes touches at or beyond the edges of the decor view, including x or y equal to 0; only
	 * points strictly inside reach default handling. With an 830 wide window, x = -20 or x = 830
	 * is swallowed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int maxX, maxY;
		maxX = this.getWindow().getDecorView().getWidth();
		maxY = this.getWindow().getDecorView().getHeight();
		final int x, y;
		x = (int) event.getX();
		y = (int) event.getY();

		if (x > 0 && y > 0 && x < maxX && y < maxY) {
			return super.onTouchEvent(event);
		} else {
			return true;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		Logger.debug("WebActivityContainer onBackPressed.......................");

		// Cleared before any branch, so even a back press ignored below lets the next login launch
		// through.
		loginShowing = false;
		Logger.debug("loginFragment != null && loginFragment.isVisible() = " + (loginFragment != null && loginFragment.isVisible()));
		Logger.debug("quitFragment != null && quitFragment.isVisible() = " + (quitFragment != null && quitFragment.isVisible()));
		Logger.debug("bindPhoneFragment != null && bindPhoneFragment.isVisible() = " + (bindPhoneFragment != null && bindPhoneFragment.isVisible()));

		// When a login, quit, bind-phone or switch screen is visible, back closes the whole
		// container. A visible login screen with a stored callback is first reported as
		// LOGIN_CANCEL, and LoginFragment's in-progress flag is cleared.
		if ((loginFragment != null && loginFragment.isVisible())
				|| (quitFragment != null && quitFragment.isVisible())
				|| (bindPhoneFragment != null && bindPhoneFragment.isVisible())
				|| (accountFragment != null && accountFragment.isVisible())) {
			Logger.debug("loginCallback != null = " + (loginCallback != null && loginFragment.isVisible()));
			if (loginCallback != null && loginFragment.isVisible()) {
				loginCallback.onFinished(Constants.User.LOGIN_CANCEL, null);
				Toast.makeText(this,"登录取消",Toast.LENGTH_SHORT).show();
				LoginFragment.setLoginInProgress(false);
			}
			finish();
		} else {
			// The auto-login screen blocks back until isAutoLoginDone returns true; its own button
			// click sets that flag before calling onBackPressed.
			if(autoLoginFragment != null && autoLoginFragment.isVisible()) {
				if(AutoLoginFragment.isAutoLoginDone()) {
					super.onBackPressed();
				}
			} else  {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Clears the flag and closes the container; a screen that is done is not reported as cancelled.
	 */
	@Override
	public void onDone() {
		loginShowing = false;
		finish();
	}

	public static ICallback getLoginCallback() {
		return loginCallback;
	}

	public static boolean isLoginShowing() {
		return loginShowing;
	}

	public static void setLoginShowing(boolean loginShowing) {
		WebActivityContainer.loginShowing = loginShowing;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared here as well, so an activity destroyed without back or onDone does not block
		// later login launches.
		loginShowing = false;
	}
}
