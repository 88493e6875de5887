/*
 * Shows a modal dialog that teaches how to hide the floating widget, with a looping four-frame
 * animation and Cancel and Hide buttons. show wraps the prebuilt layout in a new AlertDialog, sets
 * the static isHideGifShowing flag and starts playNextFrame. playNextFrame reposts itself every
 * 700 ms while the flag stays true. Cancel, Hide and the Back key all call dismiss, which clears
 * the flag and rewinds the frame index. Each then tells FloatWindowSmallView whether to hide the
 * widget, and only Hide passes true.
 */
package com.brivovex.sdk.union.ui.floatwidget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovex.sdk.union.ui.ThrottledClickListener;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;

public class FloatWindowHideGif extends LinearLayout {
	/**
	 * Points at this view itself, so the dialog's content is this whole layout.
	 */
	private LinearLayout rootLayout;
	private ImageView gifView;
	private Context context;
	/**
	 * Played in array order. _03 appears twice, so one cycle is four frames, or 2.8 s at 700 ms
	 * per frame.
	 */
	private int[] gifFrames;
	private int frameIndex = 0;

	/**
	 * Replaced by each call to show, so dismiss acts only on the latest dialog.
	 */
	private AlertDialog dialog;

	/**
	 * 提示对话框是否正在显示
	 */
	public static boolean isHideGifShowing = false;

	/**
	 * Acts only on the first Back event of a press (repeat count 0), so holding Back does not
	 * dismiss again. It restores the widget as Cancel does and consumes the key. Other keys return
	 * false and go to the dialog's default handling.
	 */
	DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
				dismiss();
				FloatWindowSmallView.getInstance().setFloatHidden(false);
				return true;
			}
			else
				return false;
		}
	};


	public FloatWindowHideGif(Context context) {
		super(context);
		this.context = context;
		this.rootLayout = this;

		gifFrames = new int[] {
		  ResourceUtil.getDrawable(this.context, "yw_float_hide_gif_03"),
		  ResourceUtil.getDrawable(this.context, "yw_float_hide_gif_02"),
		  ResourceUtil.getDrawable(this.context, "yw_float_hide_gif_03"),
		  ResourceUtil.getDrawable(this.context, "yw_float_hide_gif_01"),
		};

		buildLayout();
	}


	/*
	 * 构建界面。标题、动画、取消按钮、隐藏按钮
	 */
	public void buildLayout() {
		// 标题
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(dpToPx(context, 250), dpToPx(context, 50));
		LinearLayout titleLayout = new LinearLayout(context);
		titleLayout.setLayoutParams(titleParams);

		// 标题图标
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(context, 40), dpToPx(context, 40));
		iconParams.rightMargin = dpToPx(context, 10);
		ImageView iconImg = new ImageView(context);
		iconImg.setImageResource(ResourceUtil.getDrawable(context, "yw_title_floatwindow"));
		iconImg.setLayoutParams(iconParams);

		// 标题文本
		TextView txt = new TextView(context);
		txt.setTextColor(Color.parseColor("#FFFFFF"));
		txt.setText("翻一翻可以显示/隐藏哦!");
		txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		// 添加到标题布局
		titleLayout.setGravity(Gravity.CENTER);
		titleLayout.addView(txt);

		// 动画
		LinearLayout.LayoutParams gifParams = new LinearLayout.LayoutParams(dpToPx(context, 250), dpToPx(context, 125));
		gifView = new ImageView(context);
		gifView.setImageResource(ResourceUtil.getDrawable(context, "yw_float_hide_gif_01"));
		gifView.setLayoutParams(gifParams);

		// 按钮
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(dpToPx(context, 250), dpToPx(context, 50));
		// Each button has weight 1 and the row's weight sum is 2, so the 250dp row splits into two
		// equal halves.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setWeightSum(2);

		Button cancelButton = new Button(context);
		Button hideButton = new Button(context);
		cancelButton.setText("取消");
		hideButton.setText("隐藏");
		cancelButton.setLayoutParams(buttonParams);
		hideButton.setLayoutParams(buttonParams);

		buttonLayout.setLayoutParams(buttonLayoutParams);
		buttonLayout.addView(cancelButton);
		buttonLayout.addView(hideButton);

		// 根布局
		LinearLayout.LayoutParams rootLParam = new LinearLayout.LayoutParams(dpToPx(context, 250), dpToPx(context, 225));
		// The 225dp height is the title (50) plus the animation (125) plus the buttons (50).
		rootLayout.setLayoutParams(rootLParam);
		rootLayout.setGravity(Gravity.CENTER);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(titleLayout);
		rootLayout.addView(gifView);
		rootLayout.addView(buttonLayout);
		rootLayout.setBackgroundColor(Color.parseColor("#424242"));

		// 为按钮添加监听
		cancelButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View view) {
				dismiss();
				FloatWindowSmallView.getInstance().setFloatHidden(false);
			}
		});
		hideButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSingleClick(View view) {
				dismiss();
				// This is the only path that asks the small view to hide.
				FloatWindowSmallView.getInstance().setFloatHidden(true);
			}
		});
	}


	@SuppressLint("NewApi")
	public void show() {
		// A second show takes the layout out of the dialog it was shown in before.
		if (rootLayout.getParent() != null) {
			((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
		}
		// 创建AlertDialog
		dialog = new AlertDialog.Builder(context).setView(rootLayout).create();
		// 设置按下返回键所要执行的操作
		dialog.setOnKeyListener(keyListener);
		// 设置在对话框以外的地方触摸不会取消对话框
		dialog.setCanceledOnTouchOutside(false);
		// 显示对话框
		dialog.show();
		// 设置对话框外观大小
		dialog.getWindow().setLayout(dpToPx(context, 300), LayoutParams.WRAP_CONTENT);

		// 标记状态为播放中
		isHideGifShowing = true;

		// 播放动画
		playNextFrame();
	}


	public void dismiss() {
		// Does nothing unless the dialog is showing. Resetting frameIndex makes the next show
		// start at the first frame.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			// 标记状态为关闭
			isHideGifShowing = false;
			// 索引归零
			frameIndex = 0;
		}
	}


	/*
	 * 播放提示动画
	 */
	public void playNextFrame() {
		// The static flag is checked again at each step, so clearing it in dismiss ends the loop.
		// A step already posted still runs once and swaps the image before the loop stops.
		if (isHideGifShowing) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					gifView.setImageResource(gifFrames[frameIndex]);
					frameIndex++;
					// frameIndex 0 to 3 picks a frame. After index 3 it reaches 4 and is reset to
					// 0.
					if (frameIndex >= gifFrames.length) {
						frameIndex = 0;
					}
					// 递归调用以循环播放
					playNextFrame();
				}
			}, 700);
		}
	}


	/**
	 * 长度单位转换（dp转px）。
	 */
	public int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}
