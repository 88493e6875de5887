/*
 * Extends the platform WebView with the SDK's page settings, a JavaScript bridge and optional
 * rounded corners. The WebViewActivity constructor and attachActivity create the page and chrome
 * clients, then run initSettings, which installs them together with a JsBridge shared by every
 * instance; the plain constructors do neither. Once setRadius is called, draw renders each frame
 * into an off-screen bitmap, erases the four corners and copies the result to the real canvas.
 */
package com.brivovex.sdk.union.ui.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brivovex.sdk.union.ui.LoginWebFragment;
import com.brivovex.sdk.union.ui.loader.ChangeListener;

public class WebViewBase extends WebView {

	private Context context;

	/**
	 * Static, so every WebViewBase exposes the same bridge object, and a listener or login
	 * fragment set through any instance replaces the one set earlier.
	 */
	private static JsBridge javaInterface = new JsBridge();

	private WebSettings settings;

	private WebViewBaseClient client;
	private WebChromeHandler chromeClient;

	private float radius;

	private int width;
	private int height;

	private int snapshotScrollX;

	private int snapshotScrollY;

	private Paint clipPaint;

	private Paint bitmapPaint;

	private boolean radiusEnabled = false;

	public WebViewBase(Context context) {
		super(context);
	}

	public WebViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WebViewBase(WebViewActivity context) {
		super(context);
		this.context = context;
		client = new WebViewBaseClient(this.context);
		chromeClient = new WebChromeHandler(context);
		initSettings();
	}

	private void initPaints() {
		if (radiusEnabled)  {
			// With DST_OUT, anything drawn with clipPaint erases the pixels beneath it to
			// transparency, which is how the corner pieces are cut away.
			clipPaint = new Paint();
            clipPaint.setColor(Color.WHITE);
            clipPaint.setAntiAlias(true);
            clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT)); //关键代码

            bitmapPaint = new Paint();
            bitmapPaint.setXfermode(null);
		}
	}

	/**
	 * The flag is set before initPaints because the paints are created only when it is true; w and
	 * h should match the view's drawn size, since the corners are placed from them.
	 */
	public void setRadius(int w, int h, float r) {
        radiusEnabled = true;
        initPaints();
        radius = r;
        width = w;
        height = h;
	}

	public void draw(Canvas canvas) {
        if (radiusEnabled) {
            snapshotScrollX = this.getScrollX();
            snapshotScrollY = this.getScrollY();
            // The bitmap reaches from the origin to the scroll offset plus the view size, so the
            // visible area fits; for example, scroll 0,300 with a 400 by 600 view gives a 400 by
            // 900 bitmap with corners cut at y 300 and 900. A new bitmap is allocated and recycled
            // on every frame.
            Bitmap resultBitmap = Bitmap.createBitmap(snapshotScrollX + width, snapshotScrollY + height, Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(resultBitmap);
            super.draw(tempCanvas);
            clipTopLeft(tempCanvas);
            clipTopRight(tempCanvas);
            clipBottomLeft(tempCanvas);
            clipBottomRight(tempCanvas);
            canvas.drawBitmap(resultBitmap, 0, 0, bitmapPaint);
            resultBitmap.recycle();
        } else {
            super.draw(canvas);
        }
	}

    /**
     * Each clip method closes a path from a corner's two edges and a quarter arc, then paints it
     * with clipPaint. With radius 20, the top-left call erases the part of the 20 by 20 corner
     * square lying outside the circle centred 20 pixels in from both edges.
     */
    private void clipTopLeft(Canvas canvas) {
        Path path = new Path();
        path.moveTo(snapshotScrollX,  snapshotScrollY + radius);
        path.lineTo(snapshotScrollX,  snapshotScrollY);
        path.lineTo(snapshotScrollX + radius,  snapshotScrollY);
        RectF oval = new RectF(snapshotScrollX , snapshotScrollY , snapshotScrollX + radius * 2, snapshotScrollY + radius * 2);// 左上角
        // The arc runs counter-clockwise from the oval's top point to its left point, so the
        // closed shape is only the corner wedge.
        path.arcTo(oval, -90, -90);
        path.close();
        canvas.drawPath(path, clipPaint);
    }

    private void clipBottomLeft(Canvas canvas) {
        Path path = new Path();
        path.moveTo(snapshotScrollX,  snapshotScrollY + height - radius);
        path.lineTo(snapshotScrollX,  snapshotScrollY + height);
        path.lineTo(snapshotScrollX + radius,  snapshotScrollY + height);
        RectF oval = new RectF(snapshotScrollX , snapshotScrollY + height - radius * 2, snapshotScrollX + radius * 2, snapshotScrollY + height);// 左下角
        path.arcTo(oval, 90, 90);
        path.close();
        canvas.drawPath(path, clipPaint);
    }

    private void clipBottomRight(Canvas canvas) {
        Path path = new Path();
        path.moveTo(snapshotScrollX + width - radius,  snapshotScrollY + height);
        path.lineTo(snapshotScrollX + width,  snapshotScrollY + height);
        path.lineTo(snapshotScrollX + width,  snapshotScrollY + height - radius);
        RectF oval = new RectF(snapshotScrollX + width - radius * 2 , snapshotScrollY + height - radius * 2, snapshotScrollX + width, snapshotScrollY + height);// 右下角
        path.arcTo(oval, 0, 90);
        path.close();
        canvas.drawPath(path, clipPaint);
    }

    private void clipTopRight(Canvas canvas) {
        Path path = new Path();
        path.moveTo(snapshotScrollX + width,  snapshotScrollY + radius);
        path.lineTo(snapshotScrollX + width,  snapshotScrollY);
        path.lineTo(snapshotScrollX + width - radius,  snapshotScrollY);
        RectF oval = new RectF(snapshotScrollX + width - radius * 2 , snapshotScrollY , snapshotScrollX + width, snapshotScrollY + radius * 2);// 右上角
        path.arcTo(oval, -90, 90);
        path.close();
        canvas.drawPath(path, clipPaint);
    }


	@SuppressLint("NewApi")
	private void initSettings() {
		settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAppCacheEnabled(true);
		settings.setSavePassword(false);
		CookieManager.getInstance().setAcceptCookie(true);
		addJavascriptInterface(javaInterface, "android");
		setWebViewClient(client);
		setWebChromeClient(chromeClient);
		// Remote debugging of the page is enabled only for debuggable builds on API 19 or later;
		// context must already be set, and both callers set it first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	public void setQuitInterface(JsBridge.PageLoadListener callback) {
		javaInterface.setQuitInterface(callback);
	}

	public static JsBridge getJavaInterface() {
		return javaInterface;
	}

	public void setWebPayInterface(JsBridge.PayResultListener callback) {
		javaInterface.setWebPayInterface(callback);
	}

	/**
	 * Forwards to the current clients only; attachActivity replaces them with new ones, so call
	 * this after attachActivity or the new clients have no loader.
	 */
	public void setPageLoader(ChangeListener pageLoader) {
		client.setPageLoader(pageLoader);
		chromeClient.setPageLoader(pageLoader);
	}

	/**
	 * Rebinds the view to an activity by storing the login fragment in the shared bridge, building
	 * fresh clients (the chrome client without a context) and reapplying the settings.
	 */
	public void attachActivity(Activity activity, LoginWebFragment loginFragment) {
		context = activity;
		javaInterface.setWebLoginFragment(loginFragment);
		client = new WebViewBaseClient(context);
		chromeClient = new WebChromeHandler();
		initSettings();
	}
}
