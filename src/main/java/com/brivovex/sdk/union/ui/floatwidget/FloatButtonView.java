/*
 * Builds the horizontal menu bar that slides out of the floating widget, with up to five items
 * switched on by a server setting. Constructing with a Context fires requestServerSetting. Its
 * response fills itemEnabled, calls buildFloatBar, and then tells FloatWindowSmallView that the
 * widget may be shown. The context, the bar, its layout params and the location buffer are static.
 * So setBarStyle, getViewWidth and updateScreenPosition act on the bar built last, and need
 * buildFloatBar to have run. Each item click goes through a throttled listener that opens a page
 * or shows a toast.
 */
package com.brivovex.sdk.union.ui.floatwidget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovex.sdk.union.SdkManager;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.ThrottledClickListener;
import com.brivovex.sdk.union.ui.floatbutton.AccountActivity;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;
import com.brivovex.sdk.union.ui.webview.WebLauncher;
import com.brivovex.sdk.union.ui.webview.WebUrls;
import com.brivovex.sdk.union.ui.webview.WebViewActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

public class FloatButtonView extends LinearLayout {

	/**
	 * Set only by the one-argument constructor, and read by every static helper here, so such an
	 * instance must exist before those helpers are called.
	 */
	private static Context appContext;

	// 服务器配置是否启用浮动按钮
	private static boolean floatWidgetEnable = false;

	// 浮窗条的每个按钮对应的图标资源id
	private int[] itemIconResIds;

	// 浮窗条的每个按钮对应的layout
	private LinearLayout[] itemLayouts;

	// 浮窗条的每个按钮的图标
	private ImageView[] itemIcons;

	// 浮窗条的每个按钮的文本
	private TextView[] itemLabels;

	// 浮窗条的按钮名字
	private String[] itemNames = {"个人", "礼包", "活动", "客服", "官网"};

	// 浮窗条的按钮开关
	private Boolean[] itemEnabled;

	// 浮窗条
	private static LinearLayout floatBar;

	// 浮窗条的宽度
	private static int barWidth;


	private static LayoutParams floatBarParams;

	// 浮窗条在屏幕上的x、y坐标
	private static int[] screenLocation;

	private static int floatWidgetWidth;

	// 请求服务器设置失败后的重试次数
	private int retryCount = 0;


	public static void setFloatWidgetWidth(int width) {
		floatWidgetWidth = width;
	}

	/**
	 * The inflation constructor saves no context and sends no request, so no bar is ever built
	 * through this path.
	 */
	public FloatButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**
	 * Each new instance overwrites the static context and location buffer, and starts a request
	 * whose success builds this instance's bar.
	 */
	public FloatButtonView(Context context) {
		super(context);

		// 保存Context
		appContext = context;

		// 用于保存屏幕坐标的数组
		screenLocation = new int[2];

		// 构造函数后直接向服务器请求设置
		requestServerSetting();
	}


	/*
	 * 根据参数手动构建浮动条，包括浮动条背景、内边框、按钮等元素
	 * 为每一个按钮设置点击事件监听器
	 */
	@SuppressLint("ResourceAsColor")
	public void buildFloatBar() {

		// 按钮的图标
		itemIconResIds = new int[] {
		  ResourceUtil.getDrawable(appContext, "yw_float_item_account"),
		  ResourceUtil.getDrawable(appContext, "yw_float_item_gift"),
		  ResourceUtil.getDrawable(appContext, "yw_float_item_activity"),
		  ResourceUtil.getDrawable(appContext, "yw_float_item_customer_service"),
		  ResourceUtil.getDrawable(appContext, "yw_float_item_home")
		};

		// 浮窗条
		floatBar = new LinearLayout(appContext);
		floatBar.setOrientation(LinearLayout.HORIZONTAL);
		floatBar.setGravity(Gravity.CENTER);

		// 浮窗条背景
		Drawable drawable = appContext.getResources().getDrawable(
		  ResourceUtil.getDrawable(appContext, "yw_floatwindow_bg01"));
		floatBar.setBackgroundDrawable(drawable);

		// 浮窗条参数
		floatBarParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(appContext, 45));
		// Full parent width and a fixed 45dp height, which matches each item's height.
		floatBar.setLayoutParams(floatBarParams);

		// 浮窗布局
		itemLayouts = new LinearLayout[itemNames.length];

		// 浮窗按钮图标
		itemIcons = new ImageView[itemNames.length];

		// 浮窗按钮文本
		itemLabels = new TextView[itemNames.length];
		// Disabled items stay null in all three arrays and are not added, so the bar holds only
		// enabled items, in itemNames order. itemEnabled must already be set, as
		// requestServerSetting does before calling here.
		for (int i = 0; i < itemNames.length; i++) {
			if (itemEnabled[i])// 已启用的
			{
				// 创建按钮
				itemLayouts[i] = new LinearLayout(appContext);
				// Layout ids are index+1 (1 to 5), icons index+11 and labels index+21, so all of
				// them differ. The click switch keys on the layout id, so account is id 1 and
				// customer service is id 4.
				itemLayouts[i].setId(i + 1);

				// 创建图标
				itemIcons[i] = new ImageView(appContext);
				itemIcons[i].setId(i + 11);

				// 创建文本
				itemLabels[i] = new TextView(appContext);
				itemLabels[i].setId(i + 21);

				// 设置按钮的布局参数
				LayoutParams itemLayoutParams = new LayoutParams(dpToPx(appContext, 45), dpToPx(appContext, 45));
				itemLayouts[i].setLayoutParams(itemLayoutParams);
				itemLayouts[i].setGravity(Gravity.CENTER);
				itemLayouts[i].setOrientation(LinearLayout.VERTICAL);
				itemLayouts[i].setBackgroundResource(ResourceUtil.getDrawable(appContext, "yw_button_click"));

				// 设置图标的布局参数
				LayoutParams imageLayoutParams = new LayoutParams(dpToPx(appContext, 18), dpToPx(appContext, 18));
				Drawable iconDrawable = appContext.getResources().getDrawable(itemIconResIds[i]);
				itemIcons[i].setImageDrawable(iconDrawable);
				itemIcons[i].setScaleType(ImageView.ScaleType.FIT_XY);
				itemIcons[i].setLayoutParams(imageLayoutParams);

				// 设置文本的布局参数
				LayoutParams textLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				  dpToPx(appContext, 15));
				itemLabels[i].setText(itemNames[i]);
				itemLabels[i].setTextColor(Color.WHITE);
				itemLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
				itemLabels[i].setGravity(Gravity.CENTER);
				itemLabels[i].setLayoutParams(textLayoutParams);

				// 添加图标、文本到按钮
				itemLayouts[i].addView(itemIcons[i]);
				itemLayouts[i].addView(itemLabels[i]);

				// 将按钮添加到浮窗条
				floatBar.addView(itemLayouts[i]);
			}
		}

		// setBarStyle reads the static floatBar, so it must run after the bar is created above.
		// Style 1 is the default look.
		setBarStyle(1);

		// 添加浮窗条
		addView(floatBar);

		// 测量浮窗条的宽、高
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Measuring with UNSPECIFIED specs gives the bar its natural width before it is laid out,
		// and getViewWidth later returns that width.
		floatBar.measure(w, h);

		// Listeners are attached last, once itemLayouts holds every enabled item.
		setItemClickListeners();
	}


	/**
	 * Skips null slots, which are the disabled items. Each listener dispatches on its item's id
	 * rather than on the loop index.
	 */
	public void setItemClickListeners() {
		for (int i = 0; i < itemNames.length; i++) {
			if (itemLayouts[i] != null) {
				// Copied into a final local so the anonymous listener can capture the loop index.
				final int index = i;
				itemLayouts[i].setOnClickListener(new ThrottledClickListener() {

					@Override
					public void onSingleClick(View view) {
						switch (itemLayouts[index].getId()) {
							case 1:
								Logger.debug(itemNames[index]);
								// In debug mode, the account item lets the user choose the web
								// page or the native AccountActivity. Otherwise SdkInfo.getSDKType
								// decides, and type 0 goes to the web launcher.
								if (SdkInfo.getDebug()) {
									new AlertDialog.Builder(appContext).setItems(new String[] {"Web版", "Activity版"},
									  new DialogInterface.OnClickListener() {
										  public void onClick(DialogInterface dialog, int which) {
											  if (which == 0) {
												  WebLauncher
													.getInstance()
													.open(
													  appContext.getApplicationContext(),
													  65,
													  null,
													  new ICallback() {
														  public void onFinished(int status, JSONObject data) {
														  }
													  });
											  }
											  else {
												  // The Activity path needs a logged-in user. With
												  // none, it shows a toast and returns before
												  // dismissing the dialog.
												  if (UserManager.getInstance().getCurrentUser() == null) {
													  Toast.makeText(appContext, "无法获取用户信息，请重新登录", Toast.LENGTH_SHORT).show();
													  return;
												  }
												  else {
													  Intent intent = new Intent(appContext, AccountActivity.class);
													  appContext.startActivity(intent);
												  }
											  }
											  dialog.dismiss();
										  }
									  }).show();
								}
								else {
									if (SdkInfo.getSDKType() == 0) {
										WebLauncher
										  .getInstance()
										  .open(
											appContext.getApplicationContext(),
											65,
											null,
											new ICallback() {
												public void onFinished(int status, JSONObject data) {
												}
											});
									}
									else {
										if (UserManager.getInstance().getCurrentUser() == null) {
											Toast.makeText(appContext, "无法获取用户信息，请重新登录", Toast.LENGTH_SHORT).show();
										}
										else {
											// Builds the URL as
											// userCenterUrl?uid=U&access_token=T&app_key=K,
											// reading the current user again for each value.
											String userCenterUrl =
											  WebUrls.userCenterUrl + "?uid=" +
												UserManager.getInstance().getCurrentUser().getUid() + "&access_token=" +
												UserManager.getInstance().getCurrentUser().getAccessToken() + "&app_key=" +
												SdkInfo.getInstance().getAppKey();
											Intent intent = new Intent(appContext, WebViewActivity.class);
											Logger.debug("个人中心url: " + userCenterUrl);
											Logger.debug("启动WebViewActivity..................................................");
											intent.putExtra("PARAM_URL", userCenterUrl);
											appContext.startActivity(intent);
										}
									}
								}
								break;
							case 2:
								// The gift, activity and home items only show their own name as a
								// toast.
								Toast.makeText(getContext(), itemNames[index], Toast.LENGTH_SHORT).show();
								break;
							case 3:
								Toast.makeText(getContext(), itemNames[index], Toast.LENGTH_SHORT).show();
								break;
							case 4:
								// Customer service is always enabled, and its page receives the
								// SDK version and the app key as query parameters.
								String customerServiceUrl = WebUrls.customerServiceUrl +
								  "?sdk_version=" +
								  SdkManager.getInstance().getSdkVersion() +
								  "&appkey=" +
								  SdkInfo.getInstance().getAppKey();
								Intent customerServiceIntent = new Intent(appContext, WebViewActivity.class);
								Logger.debug("客服中心url: " + customerServiceUrl);
								Logger.debug("启动WebViewActivity..................................................");
								customerServiceIntent.putExtra("PARAM_URL", customerServiceUrl);
								appContext.startActivity(customerServiceIntent);
								break;
							case 5:
								Toast.makeText(getContext(), itemNames[index], Toast.LENGTH_SHORT).show();
								break;
							case 6:
								Toast.makeText(getContext(), "新游戏", Toast.LENGTH_SHORT).show();
								break;

							default:
								break;
						}
					}
				});
			}
		}
	}


	// 长度单位转换
	public static int dpToPx(Context context, float dp) {
		// Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.0, 45dp gives
		// 90.5, which becomes 90. At density 1.5, 45dp gives exactly 68.0.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}


	/*
	 * 请求服务器配置的浮动按钮的参数
	 */
	public void requestServerSetting() {
		String appId = SdkManager.getInstance().getAppId();
		Logger.debug("initServerSetting appId: " + appId);
		// The request succeeds only when ret is 1 and content.float_widget is true. Any other
		// outcome leaves floatWidgetEnable false, and a tap on the widget opens no bar.
		OkHttpUtils.get().url(Constants.URL.FLOAT_WIDGET_SETTING).addParams("jh_app_id", appId).build()
		  .execute(new StringCallback() {
			  @Override
			  public void onError(Call call, Exception e, int id) {
				  e.printStackTrace();
				  // An error retries at once, six times at most, as the bulletin request does.
				  if (retryCount <= 5) {
					  // retryCount is an instance field, so it keeps counting across the new
					  // callbacks that each retry creates.
					  retryCount++;
					  requestServerSetting();
				  }
			  }


			  @Override
			  public void onResponse(String response, int id) {
				  Logger.debug("initServerSetting, server response: " + response);
				  try {
					  JSONObject jsonObject = new JSONObject(response);
					  // A missing ret reads as 0, which counts as failure.
					  int ret = jsonObject.optInt("ret", 0);
					  // 服务器返回成功
					  if (ret == 1) {
						  // getJSONObject throws when content is missing or is not an object. The
						  // catch below then logs the error, and nothing is built.
						  JSONObject content = jsonObject.getJSONObject("content");
						  floatWidgetEnable = content.optBoolean("float_widget", false);
						  if (floatWidgetEnable) {
							  Logger.debug("float widget enable");
							  // 设置各子项是否启用
							  boolean accountEnabled = content.optBoolean("account", false);
							  boolean giftEnabled = content.optBoolean("gift", false);
							  boolean activityEnabled = content.optBoolean("activity", false);
							  boolean homePageEnabled = content.optBoolean("home_page", false);
							  boolean newGameEnabled = content.optBoolean("new_game", false);
							  // The order must match itemNames. Element i switches item i on or
							  // off; customer service has no setting and is always on.
							  itemEnabled = new Boolean[] {accountEnabled, giftEnabled, activityEnabled, true, homePageEnabled};

							  // 构建浮窗
							  buildFloatBar();
							  // 通知浮窗小图标显示出来
							  FloatWindowSmallView.setReadyToShow(true);
						  }
						  else {
							  Logger.debug("float widget disable");
						  }
					  }
					  else {
						  Logger.debug("server ret=0, float widget disable");
					  }

				  } catch (Exception e) {
					  e.printStackTrace();
					  Logger.error("exception, float widget disable");
				  }
			  }
		  });
	}


	public static boolean getIsFloatWidgetEnable() {
		return floatWidgetEnable;
	}


	public static int getViewWidth() {
		// Returns the width measured in buildFloatBar. floatBar is null until a bar has been
		// built.
		return floatBar.getMeasuredWidth();
	}


	/**
	 * Posting the work waits until the bar has been laid out, so getLocationOnScreen returns real
	 * coordinates. The x comes from the bar and the edge (1 left, 2 right) from the caller.
	 */
	public static void updateScreenPosition(final int edge) {
		// 通过Handler延后获取浮窗条在屏幕上的位置
		new Handler().post(new Runnable() {
			// new Handler() binds to the calling thread's Looper, so updateScreenPosition must be
			// called from a thread that has one, normally the UI thread.
			@Override
			public void run() {
				// The shared buffer receives x at index 0 and y at index 1. Only x is passed to
				// the small view.
				floatBar.getLocationOnScreen(screenLocation);
				FloatWindowSmallView.getInstance().moveTo(screenLocation[0], edge);
			}
		});
	}


	/**
	 * Style 1 uses bg01 with 45dp left and 20dp right padding. Any other value uses bg02 with
	 * those two swapped. Top and bottom padding stay 2dp in both styles.
	 */
	public static void setBarStyle(int barStyle) {
		if (barStyle == 1)// 样式1：左侧内边距较大
		{
			// 浮窗条背景
			Drawable drawable = appContext.getResources().getDrawable(
			  ResourceUtil.getDrawable(appContext, "yw_floatwindow_bg01"));
			floatBar.setBackgroundDrawable(drawable);
			floatBar.setPadding(dpToPx(appContext, 45),
			  dpToPx(appContext, 2),
			  dpToPx(appContext, 20),
			  dpToPx(appContext, 2));
		}
		else// 其他样式：右侧内边距较大
		{
			//浮窗条背景
			Drawable drawable = appContext.getResources().getDrawable(
			  ResourceUtil.getDrawable(appContext, "yw_floatwindow_bg02"));
			floatBar.setBackgroundDrawable(drawable);
			floatBar.setPadding(dpToPx(appContext, 20),
			  dpToPx(appContext, 2),
			  dpToPx(appContext, 45),
			  dpToPx(appContext, 2));
		}
		// getWidth reports the laid-out width, not the measured width, so it is 0 until the bar
		// has been through layout.
		barWidth = floatBar.getWidth();
	}
}
