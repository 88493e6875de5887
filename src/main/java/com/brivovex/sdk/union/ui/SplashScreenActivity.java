/*
 * Plays a splash sequence of asset images, then starts the game's main activity named in this
 * activity's meta-data. onCreate loads splash/splashscreen_0.png, _1 and so on until one fails to
 * open, giving each 1500 ms. A Handler then shows one image per message, fading it in over half
 * its duration and out over the other half, and posts the next message after the full duration.
 * When the index runs past the list, the lookup throws and onTimeout starts the main activity and
 * finishes. With no images it goes straight to the main activity, and a missing meta-data entry
 * throws RuntimeException.
 */
package com.brivovex.sdk.union.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.union.ui.floatwidget.ScreenUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SplashScreenActivity extends Activity {
	private String mMainActivity;
	private ArrayList<Drawable> mListImages;
	private ArrayList<Integer> mListDurations;
	/**
	 * Index of the image the next handler message shows; it grows after each image is scheduled.
	 */
	private int currentImage = 0;
	private ImageView imgView;

	/**
	 * The alpha handed to the view runs over the whole range from 0 to 1.
	 */
	private ValueAnimator alphaInAnimator = ValueAnimator.ofFloat(0f, 1f);
	/**
	 * Fades from 1 to 0; like the fade-in, this one animator is reused for every image.
	 */
	private ValueAnimator alphaOutAnimator = ValueAnimator.ofFloat(1f, 0f);

	/**
	 * The shared animator drops the previous image's listeners, so each image has one of each.
	 */
	private void enterAlphaAnim(final View view, final int duration) {
		alphaInAnimator.removeAllUpdateListeners();
		alphaInAnimator.removeAllListeners();
		alphaInAnimator.setTarget(view);
		// Each half gets half the image duration, so 1500 ms gives a 750 ms fade-in and a 750 ms
		// fade-out.
		alphaInAnimator.setDuration(duration / 2).start();
		alphaInAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						view.setAlpha((Float) (animation.getAnimatedValue()));
					}
				});
		alphaInAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Chains the fade-out to the end of the fade-in, so the two halves together fill
				// the delay before the next message.
				outAlphaAnim(view, duration);
			}
		});
	}

	private void outAlphaAnim(final View view, final int duration) {
		// Only update listeners are cleared because this animator is never given an end listener.
		alphaOutAnimator.removeAllUpdateListeners();
		alphaOutAnimator.setTarget(view);
		alphaOutAnimator.setDuration(duration / 2).start();
		alphaOutAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						view.setAlpha((Float) (animation.getAnimatedValue()));
					}
				});
	}

	/**
	 * Returns the total display time, image count times 1500 ms: three images give 4500. Any other
	 * exception sets the total to 0 but keeps the images already added to the lists.
	 */
	private int initFromAsset() {
		int total = 0;
		mListImages = new ArrayList<Drawable>();
		mListDurations = new ArrayList<Integer>();

		try {
			total = 0;
			// Load splash images until the next index is missing
			while (true) {
				String filename = String.format("splash/splashscreen_%d.png",
						total);
				// A missing next file makes open throw IOException, which is the normal way out of
				// the loop.
				InputStream istr = this.getAssets().open(filename);
				mListImages.add(Drawable.createFromStream(istr, null));
				istr.close();
				mListDurations.add(1500);

				++total;
			}
		} catch (IOException e) {
			total = total * 1500;
		} catch (Exception e) {
			total = 0;

			e.printStackTrace();

			Logger.debug("Fail to load splash screen: " + e.getMessage());
		}

		return total;
	}

	/**
	 * Starts the class named in the meta-data and then finishes; a name that does not resolve to a
	 * class becomes a RuntimeException.
	 */
	private void startRealMainAndKillSelf() {
		Intent i = new Intent();
		try {
			i.setClass(getApplicationContext(), Class.forName(mMainActivity));
			startActivity(i);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Fail to get the main activity of the game "
							+ mMainActivity);
		}
		this.finish();
	}

	/**
	 * Each message shows image currentImage, starts its fade and posts the next message after that
	 * image's duration. Once the index passes the last image, get throws IndexOutOfBoundsException
	 * and the catch hands over to the main activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				imgView.setImageDrawable(mListImages.get(currentImage));
                enterAlphaAnim(imgView,mListDurations.get(currentImage));
				handler.sendEmptyMessageDelayed(0,
						mListDurations.get(currentImage));
				currentImage++;
			} catch (Exception e) {
				SplashScreenActivity.this.onTimeout();
			}
		}
	};

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating to round: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
		return (int) (dpValue * scale + 0.5F);
	}

	private void onTimeout() {
		Logger.verbose("SplashScreenActivity on timeout");
		this.startRealMainAndKillSelf();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initFromAsset();

		// Get the main activity of the game, which is defined in the activity
		// metadata with prj.chameleon.intent.main key
		try {
			ActivityInfo ai = this.getPackageManager().getActivityInfo(
					this.getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			if (ai.metaData != null) {
				mMainActivity = ai.metaData.getString("prj.chameleon.intent.main");
            }
		} catch (PackageManager.NameNotFoundException e) {
			Logger.debug("SplashScreenActivity Fail to get activity");
			e.printStackTrace();
		}

		// A missing meta-data entry or a failed activity lookup leaves mMainActivity null, and
		// startup stops here.
		if (mMainActivity == null) {
			throw new RuntimeException("Fail to get the main activity meta data");
		}

		// Initialize the images
		if (mListImages.size() > 0) {

			// The longer screen side becomes the width and the shorter the height, so a 1080 by
			// 2340 screen gives a 2340 by 1080 image area.
			final int screen_w = Math.max(ScreenUtil.getScreenWidth(this), ScreenUtil.getScreenHeight(this));
			final int screen_h = Math.min(ScreenUtil.getScreenWidth(this), ScreenUtil.getScreenHeight(this));

			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screen_w, screen_h);
			imgView = new ImageView(this);
			LinearLayout linearLayout = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			linearLayout.addView(imgView);
			linearLayout.setLayoutParams(layoutParams);
			linearLayout.setBackgroundColor(Color.WHITE);
			linearLayout.setGravity(Gravity.CENTER);
			imgView.setLayoutParams(params);
			setContentView(linearLayout);

			// Show the images
			handler.sendEmptyMessage(0);
		} else {
			// With no images the main activity starts at once.
			this.onTimeout();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the splash screen is showing
	}
}
