package com.brivovex.sdk.union.ui.floatwidget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸工具类
 */
public class ScreenUtil {

    /**
     * The pixel size from the display metrics, which follows the current orientation.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getScreenWidth(Context context) {
        return getScreenSize(context).x;
    }

    public static int getScreenHeight(Context context) {
        return getScreenSize(context).y;
    }

    /**
     * Returns 0 where the system has no status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looked up by name because the dimension is not in the public R. getIdentifier answers 0
        // when the name is missing.
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }

    /**
     * The hide prompt sits at the bottom of the screen; its y is the screen's bottom, measured
     * below the status bar as the touch positions are.
     */
    public static int getPromptY(Context context) {
        // For example, a screen 1920 pixels high with a 72-pixel status bar gives 1848.
        return getScreenHeight(context) - getStatusBarHeight(context);
    }

    /**
     * The drawable of resId turned by degrees; options may be null.
     */
    public static Drawable rotateDrawable(Context context, int resId, BitmapFactory.Options options, int degrees) {
        Resources resources = context.getResources();
        // resId must name a bitmap that decodes; createBitmap below needs a real source.
        Bitmap source = BitmapFactory.decodeResource(resources, resId, options);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths turns that are not multiples of 90. The result takes the rotated
        // bounds, so 100x40 turned 90 degrees gives 40x100.
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return new BitmapDrawable(resources, rotated);
    }
}
