/*
 * Draws the drop target shown while the floating widget is being dragged: a background as wide as
 * the screen that holds a 130 by 80 dp box with an icon and a hint label. The box is measured at
 * build time, so its size can be read before layout. Its x comes from its on-screen position, and
 * its y from ScreenUtil.getPromptY. setHighlighted switches the label colour and icon between the
 * normal and active look. The context, label and icon are static, so setHighlighted on any
 * instance changes the views built last.
 */
package com.brivovex.sdk.union.ui.floatwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovex.sdk.union.ui.resource.ResourceUtil;

public class FloatWindowHidePrompt extends LinearLayout {
	private static Context appContext;
	private static TextView hintText;
	private static ImageView hintIcon;
	private static boolean highlighted = false;

	// 提示界面的布局
	private LinearLayout hintLayout;

	// 提示界面的x、y坐标
	private int[] screenLocation;

	private Vibrator vibrator;


	public FloatWindowHidePrompt(Context context) {
		super(context);

		// 保存Context
		appContext = context;

		// 用于保存屏幕坐标的数组
		screenLocation = new int[2];

		buildLayout();
	}


	/**
	 * 手动构建提示窗口。包含三个组件
	 * <p/>
	 * 组件1：根布局，用于填充
	 * <p/>
	 * 组件2：提示背景布局，作为根布局的子布局
	 * <p/>
	 * 组件3：提示控件布局，作为背景布局的子布局，包含文本及图标
	 */
	@SuppressLint("NewApi" )
	public void buildLayout() {
		// 父布局
		LayoutParams fatherLayoutParams = new LayoutParams(ScreenUtil.getScreenWidth(appContext), LayoutParams.WRAP_CONTENT);

		// 提示背景布局
		LinearLayout hintLayout = new LinearLayout(appContext);
		// This local is the full-width background. The field this.hintLayout set below is the
		// inner box, and every getter reports that inner box.
		hintLayout.setBackgroundResource(ResourceUtil.getDrawable(appContext, "yw_float_hide_prompt_bg"));
		hintLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_VERTICAL | Gravity.CENTER);
		hintLayout.setLayoutParams(fatherLayoutParams);

		// 提示控件布局
		LayoutParams hintLayoutParams =
		  new LayoutParams(dpToPx(appContext, 130), dpToPx(appContext, 80));
		this.hintLayout = new LinearLayout(appContext);
		this.hintLayout.setOrientation(LinearLayout.VERTICAL);
		this.hintLayout.setLayoutParams(hintLayoutParams);
		this.hintLayout.setGravity(Gravity.CENTER);

		// 图标文本布局参数
		LayoutParams textLayoutParams =
		  new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams imageLayoutParams =
		  new LayoutParams(dpToPx(appContext, 50), dpToPx(appContext, 50));

		// 图标文本
		hintIcon = new ImageView(appContext);
		hintIcon.setImageResource(ResourceUtil.getDrawable(appContext, "yw_float_hide_prompt_01"));
		hintIcon.setLayoutParams(imageLayoutParams);

		hintText = new TextView(appContext);
		hintText.setText("拖到此处隐藏");
		hintText.setGravity(Gravity.CENTER);
		hintText.setLayoutParams(textLayoutParams);

		// 添加图标文本
		this.hintLayout.addView(hintIcon);
		this.hintLayout.addView(hintText);

		// 构建视图结构
		hintLayout.addView(this.hintLayout);
		this.addView(hintLayout);

		// 测量提示窗口的宽、高
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Measured directly so that getViewWidth and getViewHeight return sizes before the view is
		// laid out.
		this.hintLayout.measure(w, h);

		// 获取系统震动服务
		vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
	}


	public int getViewWidth() {
		// Reads the measured width from buildLayout, not the width after layout.
		return hintLayout.getMeasuredWidth();
	}


	public int getViewHeight() {
		return hintLayout.getMeasuredHeight();
	}


	@SuppressLint("NewApi" )
	public float getViewX() {
		// 获取x、y坐标
		hintLayout.getLocationOnScreen(screenLocation);
		// The position depends on the view being attached and laid out. Index 1 of the buffer is
		// ignored, because the y comes from getViewY instead.
		return screenLocation[0];
	}


	@SuppressLint("NewApi" )
	public float getViewY() {
		return ScreenUtil.getPromptY(appContext);
	}


	public void setHighlighted(boolean highlighted) {
		// false restores white text and icon 01. true sets the text colour to #FD8700 and shows
		// icon 02.
		if (!highlighted) {
			hintText.setTextColor(Color.parseColor("#FFFFFF"));
			hintIcon.setImageResource(ResourceUtil.getDrawable(appContext, "yw_float_hide_prompt_01"));
		}
		else {
			hintText.setTextColor(Color.parseColor("#FD8700"));
			hintIcon.setImageResource(ResourceUtil.getDrawable(appContext, "yw_float_hide_prompt_02"));
		}
	}


	/**
	 * 长度单位转换（dp转px）。
	 */
	public int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// For example, 130dp at density 3.0 gives 390.5, which is truncated to 390.
		return (int) (dp * scale + 0.5f);
	}
}
