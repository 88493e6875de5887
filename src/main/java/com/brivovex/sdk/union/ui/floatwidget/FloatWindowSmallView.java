/*
 * Keeps one draggable floating button in its own window; addFloatWindow creates it and stores it
 * in the static instance that the other static methods act on. Touch input drives it. A move of
 * more than 20 px starts a drag that moves the window and shows a prompt at the bottom of the
 * screen, and releasing over that prompt hides the button. A short tap opens a popup bar beside
 * the button. When the button is left alone, countdownHide ticks every 500 ms until hideDelay
 * reaches 2000, then snapToEdge walks the window to the nearer side and showEdgeLogo swaps in a
 * narrow side logo; showTitle restores the full image on the next touch. A shake reported by
 * ShakeDetector toggles visibility, and most state is static and shared by these paths.
 */
package com.brivovex.sdk.union.ui.floatwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.brivovex.sdk.union.common.DeviceInfo;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;
import com.brivovex.sdk.union.util.FloatWidgetUtil;
import com.brivovex.sdk.union.util.SystemUtil;

import java.lang.reflect.Method;

public class FloatWindowSmallView extends LinearLayout {

    /**
     * 记录系统状态栏的高度
     */
    private int statusBarHeight;

    /**
     * 用于更新小悬浮窗的位置
     */
    private static WindowManager windowManager;

    /**
     * Gates the countdown in countdownHide. Every touch clears it through showTitle and the end of
     * a gesture sets it again, so a pending tick ends the chain once it sees false.
     */
    private static Boolean canAutoHide = true;

    /**
     * Starts false, is set by setReadyToShow, and is set again 300 ms after each showPopup. A tap
     * opens or toggles the popup only while it is true and clears it first, so taps closer
     * together than 300 ms are ignored.
     */
    private static boolean readyToShow = false;

    /**
     * True while no popup bar is open from this class. showPopup opens the bar only while it is
     * true and otherwise closes it through resetPopup.
     */
    private static boolean isPopupIdle = true;
    private static PopupWindow popupWindow;
    private static PopupWindow hidePromptWindow;

    private static Activity activity;
    private static Context context;

    /**
     * Latest finger position in screen coordinates, with the status bar height removed from Y.
     * ACTION_UP reads these as the release point because it never reads the up event's own
     * coordinates.
     */
    private float touchRawX;
    private float touchRawY;
    /**
     * Finger offset inside the view at ACTION_DOWN. Subtracting it from the raw position keeps the
     * same point of the button under the finger while dragging.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Screen position at ACTION_DOWN, which is the origin for the 20 px drag and tap thresholds.
     */
    private float downRawX;
    private float downRawY;
    private FloatClickListener clickListener;

    /**
     * False from the start of an auto-hide snap until 500 ms after the edge logo settles. While it
     * is false, drags do not move the window and taps do not reach the click listener.
     */
    private boolean canMove = true;
    /**
     * Set once snapToEdge clamps the window at a side; it stops the 10 ms stepping loop and is
     * cleared together with canMove.
     */
    private boolean isSnapping = false;

    private static boolean isDragging = false;
    private static boolean isHidden = false;
    /**
     * Also serves as the hide-zone flag: false means the finger is over the prompt. Every
     * ACTION_DOWN re-arms it, and dismissHidePrompt reads it on release.
     */
    private static boolean vibrateArmed = true;

    private SensorManager sensorManager = null;
    private Sensor sensor = null;
    private Vibrator vibrator;
    private static ShakeDetector shakeDetector;

    /**
     * The single window added by addFloatWindow. The static helpers act on it, and
     * removeFloatWindow sets it back to null.
     */
    private static FloatWindowSmallView instance;
    private FloatButtonView floatButton;
    private static FloatWindowHidePrompt hidePrompt;
    private static View smallWindowLayout;
    private ImageView floatWidget;
    private LinearLayout.LayoutParams floatWidgetParams;
    /**
     * Full size from the layout, read once in initView. Later code narrows
     * floatWidgetParams.width, but these fields keep the full size so it can be restored.
     */
    private int floatWidgetWidth;
    private int floatWidgetHeight;
    /**
     * Window parameters shared by every addView and updateViewLayout call. x and y are the
     * window's top-left corner because gravity is LEFT|TOP.
     */
    private static android.view.WindowManager.LayoutParams layoutParams;
    private boolean isEnabled = true;

    /**
     * True when the last drag left the window within floatWidgetWidth of a side with its content
     * scrolled. ACTION_UP then resets the scroll and hides the button at once.
     */
    private static boolean isAtEdge = false;


    /**
     * Reused buffer for getLocationOnScreen when placing the popup bar.
     */
    private  int[] location ;

    /**
     * Stores the activity and context in static fields before anything else, because
     * canDrawOverlay, initView and the static helpers read them.
     */
    public FloatWindowSmallView(Context context , Activity activity) {
        super(context);
        FloatWindowSmallView.activity = activity;
        FloatWindowSmallView.context = context;
        // The overlay permission tip is shown only when SystemUtil asks for the check and
        // canDrawOverlay reports no permission.
        if(SystemUtil.needFloatPermissionCheck()) {
            if (!canDrawOverlay() ) {
                if(SystemUtil.needFloatPermissionCheck()){
                    FloatWidgetUtil.showFloatPermissionTip(context);
                }
            }
        }
        // When either DeviceInfo ROM check is true, the activity's own WindowManager is used,
        // which matches the TYPE_APPLICATION window chosen in initView. Otherwise the
        // application's WindowManager is used.
        if (DeviceInfo.isMiui() || DeviceInfo.isFlyme()) {
            windowManager = activity.getWindowManager();
        } else {
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        // showPopup later wraps floatButton in a PopupWindow. setClipChildren(false) lets children
        // draw outside this layout's bounds.
        floatButton = new FloatButtonView(context);
        location = new int[2];
        setClipChildren(false);
        initView();
    }

    /**
     * Returns null before addFloatWindow runs and after removeFloatWindow.
     */
    public static FloatWindowSmallView getInstance() {
        return instance;
    }

    /**
     * Starts the shake sensor, inflates the layout and builds the window parameters, then starts
     * the countdown from hideDelay 0. An untouched button therefore snaps to a side after about 2
     * s.
     */
    private void initView() {
        initShakeSensor();
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        LayoutInflater.from(context).inflate(ResourceUtil.getLayout(activity, "yw_float_window"), this);
        smallWindowLayout = findViewById(ResourceUtil.getId(activity, "small_window_layout"));

        floatWidget = findViewById(ResourceUtil.getId(activity, "float_widget"));
        floatWidgetParams = (LinearLayout.LayoutParams) floatWidget.getLayoutParams();
        floatWidgetWidth = floatWidgetParams.width;
        floatWidgetHeight = floatWidgetParams.height;
        FloatButtonView.setFloatWidgetWidth(floatWidgetWidth);
        layoutParams = new android.view.WindowManager.LayoutParams();
        // The window type follows the WindowManager picked in the constructor: an application
        // window for the activity's manager on the checked ROMs, an overlay type otherwise.
        if (DeviceInfo.isMiui() || DeviceInfo.isFlyme()) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 an app's overlay may only use this type; the system-alert type is refused.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // The window is not focusable and not touch modal, so key input and touches outside the
        // button still reach the windows below.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = smallWindowLayout.getLayoutParams().width;
        layoutParams.height = smallWindowLayout.getLayoutParams().height;
        // The window starts at the left side, halfway down the screen.
        layoutParams.x = 0;
        layoutParams.y = ScreenUtil.getScreenHeight(context) / 2;
        canAutoHide = true;
        // snapToEdge recomputes y as touchRawY - touchDownY. With touchDownY still 0, this keeps
        // the first automatic snap at the starting y instead of jumping to the top.
        touchRawY = layoutParams.y;
        countdownHide();
    }

    /**
     * Reads the static context, so it depends on the constructor having stored one.
     */
    public static boolean canDrawOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //6.0 及以上直接查询悬浮窗权限
            return Settings.canDrawOverlays(context);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //4.4 至 6.0 之间的
            return checkAppOpsPermission();
        }
        //4.4 以下不需要权限
        else {
            return true;
        }
    }

    /**
     * Calls checkOp(op, uid, package) on the app-ops service by reflection, using the op code held
     * in OP_SYSTEM_ALERT_WINDOW. It returns true when the mode is MODE_ALLOWED or when SystemUtil
     * reports app-ops checking as disabled. Any exception from the lookup or the call leaves the
     * result false.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static boolean checkAppOpsPermission() {
        boolean permissionState = false;
        try {
            Object appOps = context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps != null) {
                Method method = appOps.getClass().getMethod("checkOp", int.class, int.class, String.class);
                if (method != null) {
                    // Outside an incoming binder call, this returns the app's own uid.
                    final int uid = Binder.getCallingUid();
                    final String packageName = context.getPackageName();
                    final int OP_SYSTEM_ALERT_WINDOW = 24;
                    permissionState = (int) method.invoke(appOps, OP_SYSTEM_ALERT_WINDOW, uid, packageName) == AppOpsManager.MODE_ALLOWED || !SystemUtil.isAppOpsCheckEnabled();
                }
            }
        } catch (Exception e) {
        }
        return permissionState;
    }


    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Read on every event so the offset subtracted from raw Y stays current.
        statusBarHeight = ScreenUtil.getStatusBarHeight(context);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Any touch restores the full title image and stops the auto-hide countdown.
                showTitle();
                // 手指按下时记录必要数据,纵坐标的值都需要减去状态栏高度
                touchDownX = event.getX();
                touchDownY = event.getY();

                downRawX = event.getRawX();
                downRawY = event.getRawY() - statusBarHeight;
                // A tap without moves is measured from here, not from the last gesture's moves.
                touchRawX = downRawX;
                touchRawY = downRawY;

                // Each new gesture starts outside the hide zone.
                vibrateArmed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // 手指移动的时候更新小悬浮窗的位置
                showTitle();

                touchRawX = event.getRawX();
                touchRawY = event.getRawY() - statusBarHeight;

                // Absolute distance from the down point on each axis.
                float x = Math.max(downRawX, touchRawX) - Math.min(downRawX, touchRawX);
                float y = Math.max(downRawY, touchRawY) - Math.min(downRawY, touchRawY);

                // Nothing moves until the finger has gone 20 px on either axis, so small jitters
                // stay taps. After that, every move repositions the window.
                if (!isDragging) {
                    if (x >= 20 || y >= 20) {
                        isDragging = true;
                         updatePosition();
                    }
                } else {
                     updatePosition();
                     // Creates and shows the hide prompt on the first dragging move. Later calls
                     // do nothing while the prompt is open.
                     showHidePrompt();

                    if(hidePrompt!=null && hidePrompt.isShown()){
                        float promptX =  hidePrompt.getViewX();
                        float promptY =  hidePrompt.getViewY() ;
                        int promptWidth = hidePrompt.getViewWidth();
                        int promptHeight = hidePrompt.getViewHeight();

                        // The hit test is widened by half the button width on each side. With
                        // promptX 400, promptWidth 280 and floatWidgetWidth 120, the finger counts
                        // as inside for X between 340 and 740 and for any Y greater than promptY -
                        // promptHeight - 60.
                        if( (touchRawX > promptX - floatWidgetWidth/2  && touchRawX < promptX + promptWidth + floatWidgetWidth/2) &&
                            (touchRawY > promptY - promptHeight -  floatWidgetWidth/2)  ){

                            hidePrompt.setHighlighted(true);
                            // vibrateArmed makes the 60 ms vibration fire once on entering the
                            // zone and once on leaving it, not on every move.
                            if (vibrateArmed){
                                vibrator.vibrate(60);
                                vibrateArmed = false;
                            }

                        } else {
                            hidePrompt.setHighlighted(false);
                            if(!vibrateArmed){
                                vibrator.vibrate(60);
                                vibrateArmed = true;
                            }

                        }
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                // Closing the prompt also hides the button if the finger was still inside the
                // zone.
                dismissHidePrompt();

                float distanceX = Math.max(downRawX, touchRawX) - Math.min(downRawX, touchRawX);
                float distanceY = Math.max(downRawY, touchRawY) - Math.min(downRawY, touchRawY);
                // A release counts as a tap only without a drag; once isDragging is set, this
                // branch is never taken whatever the distances are.
                if (((distanceX <= 20 && distanceX >= 0 )  || distanceY <=20) && !isDragging){
                    // Needs a listener, which addFloatWindow installs, and canMove, so taps made
                    // during an edge snap are dropped.
                    if (clickListener != null && canMove) {
                        clickListener.onClick();

                        if(readyToShow) {
                            readyToShow = false;
                            // A tap within 30 px of the right screen side opens the popup 200 ms
                            // later; a tap elsewhere opens it at once.
                            if (downRawX > (ScreenUtil.getScreenWidth(context) - 30)) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPopup();
                                    }
                                }, 200);
                            } else {
                                showPopup();
                            }
                        }
                        if(!FloatButtonView.getIsFloatWidgetEnable()){
                            canAutoHide = true;
                        }
                    }
                }else{
                    // End of a drag, so auto-hide restarts. Within 250 px of either side,
                    // hideDelay starts at 1300 and countdownHide reaches the threshold in two 500
                    // ms ticks (1300, 1800, 2300), so the snap comes after about 1 s. At a side,
                    // hideDelay starts at 2000 and the snap is immediate.
                    canAutoHide = true;

                    if(layoutParams.x < 250 || layoutParams.x > (ScreenUtil.getScreenWidth(context) - 250)) {
                        hideDelay = 1300;
                    }
                    if(isAtEdge){
                        smallWindowLayout.setScrollX(0);
                        hideDelay = 2000;
                    }

                    countdownHide();
                }

                // Cleared only here, so a drag lasts until the finger lifts.
                isDragging = false;
                break;
            default:
                break;
        }
        // Consuming every event keeps MOVE and UP events coming to this view.
        return true;
    }

    /**
     * Moves the window so the down offset stays under the finger; for example, touchRawX 500 with
     * touchDownX 30 gives x 470. Any open popup bar is closed, and past a side the content is
     * scrolled by how far the window is beyond it.
     */
    @SuppressLint("NewApi")
    private void updatePosition(){
        if(canMove){
            layoutParams.x = (int) (touchRawX - touchDownX);
            layoutParams.y = (int) (touchRawY - touchDownY);
            windowManager.updateViewLayout(this, layoutParams);

            if(popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                isPopupIdle = true;
            }

            // Left overflow: the offset works out to x itself, so x -40 gives setScrollX(40).
            if(layoutParams.x <= 0){
                isAtEdge = true;
                int offset = floatWidgetWidth - (floatWidgetWidth - layoutParams.x);
                smallWindowLayout.setScrollX(-offset );
            }else if(layoutParams.x >= (ScreenUtil.getScreenWidth(context) - floatWidgetWidth) ){
                isAtEdge = true;
                int offset = floatWidgetWidth - (floatWidgetWidth - (ScreenUtil.getScreenWidth(context) - floatWidgetWidth -  layoutParams.x));
                smallWindowLayout.setScrollX( offset  );
            }else{
                isAtEdge = false;
                smallWindowLayout.setScrollX(0);
            }


        }
    }

    /**
     * Moves the window 30 px toward the nearer side every 10 ms by re-posting itself until the
     * window is clamped at 0 or at screenWidth, then hands over to showEdgeLogo. From x 100, it
     * goes 70, 40, 10, then -20 clamped to 0. The right stop is screenWidth itself, which is the
     * value showEdgeLogo compares against.
     */
    private void snapToEdge(){
        // 手机的宽度
        int screenWidth = ScreenUtil.getScreenWidth(context);
        // Y is recomputed at each step from the last touch, which keeps the window at the height
        // where the last drag left it.
        layoutParams.y = (int) (touchRawY - touchDownY);

        if (layoutParams.x <= screenWidth / 2) {
            layoutParams.x = layoutParams.x - 30;

            if(layoutParams.x < 1 ){
                layoutParams.x =0;
                isSnapping = true;
                showEdgeLogo();
            }

            windowManager.updateViewLayout(this, layoutParams);
        } else if (layoutParams.x > screenWidth / 2) {
            layoutParams.x = layoutParams.x + 30;

            if(layoutParams.x> screenWidth - 1){
                layoutParams.x= screenWidth ;
                isSnapping = true;
                showEdgeLogo();
            }

            windowManager.updateViewLayout(this, layoutParams);
        }

        // isSnapping ends the loop and stays set until showEdgeLogo's final callback clears it.
        if(!isSnapping) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    snapToEdge();
                }
            }, 10);
        }
    }

    /**
     * Undoes the edge look by restoring the full image and width at full opacity. It also stops
     * auto-hide and resets hideDelay to 0, so the next countdown starts from the beginning.
     */
    @SuppressLint("NewApi")
    public void showTitle(){
        canAutoHide = false;
        hideDelay = 0;
        Drawable drawable = context.getResources().getDrawable(ResourceUtil.getDrawable(activity, "yw_title_floatwindow"));
        floatWidget.setImageDrawable(drawable);
        floatWidgetParams.width = floatWidgetWidth;
        floatWidget.setLayoutParams(floatWidgetParams);
        floatWidget.setAlpha(1f);
    }



    /**
     * Milliseconds counted toward the 2000 ms auto-hide threshold. Callers may preset it to
     * shorten the wait.
     */
    private int hideDelay = 0;
    /**
     * While canAutoHide is true, adds 500 and re-posts itself on the main looper every 500 ms.
     * From 0 it goes 500, 1000, 1500, 2000, so the snap starts after four ticks, about 2 s. At
     * 2000 or more, it snaps only if auto-hide is still allowed and canMove is set, and it clears
     * canMove first so a second call cannot start another snap.
     */
    public void countdownHide(){
        if(hideDelay >= 2000) {
            if(canAutoHide && canMove) {
                canMove = false;
                snapToEdge();
            }
        }else if(canAutoHide) {
            hideDelay += 500;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    countdownHide();
                }
            }, 500);
        }
    }

    /**
     * Runs only after snapToEdge clamps the window. It first slides the image one button width
     * toward its side over 300 ms. After 300 ms it swaps in the side-specific logo, slides it back
     * in and narrows it to a third of the full width, and 500 ms later drags and taps work again.
     */
    @SuppressLint("NewApi")
    public void showEdgeLogo(){
        if(isSnapping){
            TranslateAnimation animation = null;
            if(layoutParams.x == ScreenUtil.getScreenWidth(context)){
                animation = new TranslateAnimation(
                        floatWidget.getX(),                 // fromXDelta
                        floatWidget.getX() + floatWidgetWidth,                 // toXDelta
                        floatWidget.getY(),                 // fromYDelta
                        floatWidget.getY());                  // toYDelta

            }else if(layoutParams.x == 0 ){
                animation = new TranslateAnimation(
                        floatWidget.getX(),                 // fromXDelta
                        floatWidget.getX() - floatWidgetWidth,                 // toXDelta
                        floatWidget.getY(),                 // fromYDelta
                        floatWidget.getY());                  // toYDelta

            }

            if(animation!=null){
                animation.setDuration(300);
                floatWidget.startAnimation(animation);
            }

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    Resources resources = context.getResources();
                    Drawable drawable =null;
                    TranslateAnimation animation =null;

                    // The right side is recognised by x equal to screenWidth, the value snapToEdge
                    // sets.
                    if(layoutParams.x == ScreenUtil.getScreenWidth(context)){
                        drawable = resources.getDrawable(ResourceUtil.getDrawable(activity, "yw_float_logo_right"));
                        floatWidget.setImageDrawable(drawable);
                        floatWidget.setPadding(0, ResourceUtil.dpToPx(context, 5),
                                ResourceUtil.dpToPx(context, 6),  ResourceUtil.dpToPx(context, 5));
                        animation = new TranslateAnimation(
                                floatWidget.getX() + floatWidgetWidth,                 // fromXDelta
                                floatWidget.getX(),                 // toXDelta
                                floatWidget.getY(),                 // fromYDelta
                                floatWidget.getY());                  // toYDelta
                    }else if(layoutParams.x == 0 ){
                        drawable = resources.getDrawable(ResourceUtil.getDrawable(activity, "yw_float_logo_left"));
                        floatWidget.setImageDrawable(drawable);
                        floatWidget.setPadding(0, ResourceUtil.dpToPx(context, 5),0,  ResourceUtil.dpToPx(context, 5));
                        animation = new TranslateAnimation(
                                floatWidget.getX() - floatWidgetWidth,                 // fromXDelta
                                floatWidget.getX(),                 // toXDelta
                                floatWidget.getY(),                 // fromYDelta
                                floatWidget.getY());                  // toYDelta

                    }

                    if(animation!=null) {
                        animation.setDuration(300);
                        floatWidget.startAnimation(animation);
                        // Only a third of the button stays visible at the side; showTitle restores
                        // the full width.
                        floatWidgetParams.width = floatWidgetWidth/3;
                        floatWidget.setLayoutParams(floatWidgetParams);
                    }

                    // Re-enabling here, about 800 ms after the clamp, keeps drags and taps blocked
                    // until both animations have run.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            canMove = true;
                            isSnapping = false;
                        }
                    }, 500);

                }
            }, 300);
        }
    }

    /**
     * Toggles the popup bar next to the button. On the left half of the screen it uses bar style 1
     * and opens at the button's screen position. On the right half it uses style 2, and if the bar
     * is already showing or not idle, resetPopup closes it instead.
     */
    @SuppressLint("NewApi")
    public void showPopup(){

        if(popupWindow==null) {
            popupWindow = new PopupWindow(floatButton, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        ColorDrawable dw = new ColorDrawable(0);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.update();
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setTouchable(true);

        if (layoutParams.x < ScreenUtil.getScreenWidth(context) / 2) {
            if(popupWindow!= null && !popupWindow.isShowing() && isPopupIdle) {
                isPopupIdle = false;
                FloatButtonView.setBarStyle(1);
                floatWidget.getLocationOnScreen(location);
                ScaleAnimation scaleAni = new ScaleAnimation(
                        floatWidget.getX() + FloatButtonView.getViewWidth() ,
                        floatWidget.getX(),
                        0,
                        0);

                floatButton.startAnimation(scaleAni);
                popupWindow.showAtLocation(floatButton, Gravity.NO_GRAVITY, location[0], location[1]);
                FloatButtonView.updateScreenPosition(1);

            }else{
                resetPopup();
            }
        }
        else{
            if(popupWindow!= null && !popupWindow.isShowing() && isPopupIdle) {
                isPopupIdle = false;
                FloatButtonView.setBarStyle(2);
                int width = floatButton.getViewWidth();
                floatWidget.getLocationOnScreen(location);
                // Shifts the bar left by its own width minus the button width so it ends at the
                // button's right side. With bar width 600, button width 120 and the button at
                // screen x 900, the bar opens at 420.
                popupWindow.showAtLocation(floatButton, Gravity.NO_GRAVITY, location[0]  - width + floatWidgetWidth, location[1]);
                FloatButtonView.updateScreenPosition(2);
            }else{
                resetPopup();
            }
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                readyToShow = true;
            }
        }, 300);

    }

    /**
     * Drops the PopupWindow so that showPopup builds a new one, then restarts the countdown from
     * the current hideDelay.
     */
    private void resetPopup(){
        popupWindow.dismiss();
        popupWindow = null;
        canAutoHide = true;
        isPopupIdle = true;
        countdownHide();
    }

    /**
     * Static close for other classes. Unlike resetPopup it does not call countdownHide, so
     * auto-hide resumes only when something else starts the countdown.
     */
    public static void dismissPopupWindow(){
        if(popupWindow!=null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
            canAutoHide = true;
            isPopupIdle = true;
        }
    }

    /**
     * Builds the prompt window and shows it at the bottom centre of the activity content, but only
     * when none exists. dismissHidePrompt clears hidePromptWindow, so the next drag creates a new
     * one, and hidePrompt keeps the view used by the hit test in onTouchEvent.
     */
    @SuppressLint("NewApi")
    public void showHidePrompt(){
        if(hidePromptWindow==null) {

            hidePrompt = new FloatWindowHidePrompt(context);
            hidePromptWindow = new PopupWindow(hidePrompt, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            ColorDrawable dw = new ColorDrawable(0);
            hidePromptWindow.setBackgroundDrawable(dw);
            hidePromptWindow.update();
            hidePromptWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            hidePromptWindow.setTouchable(true);
            View rootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            hidePromptWindow.showAtLocation(rootView, Gravity.CENTER|Gravity.BOTTOM, 0, 0);
        }

    }

    public void dismissHidePrompt(){
        if(hidePromptWindow!=null && hidePromptWindow.isShowing()) {
            hidePromptWindow.dismiss();
            hidePromptWindow = null;
        }

        // 松手时仍处于隐藏区域内则隐藏悬浮窗
        if(!vibrateArmed) {
            setFloatHidden(true);
            new FloatWindowHideGif(activity).show();
        }
    }

    /**
     * Without a listener, the tap branch of onTouchEvent never opens the popup.
     */
    public  void setOnClickListener(FloatClickListener clickListener){
        this.clickListener = clickListener;
    }

    public interface FloatClickListener{
        void onClick();
    }


    /**
     * Hides the instance and clears the static shakeDetector reference, so the shake callback
     * ignores shakes until showFloatWindow calls initShakeSensor again. Exceptions, such as one
     * from a null instance, are swallowed after isHidden is set.
     */
    public static void hideFloatWindow(){
        try{
            isHidden=true;
            instance.setVisibility(GONE);
            shakeDetector = null;
        } catch (Exception e){
        }
    }

    /**
     * Makes the instance visible, restarts the countdown from the current hideDelay and registers
     * the shake sensor again.
     */
    public static void showFloatWindow(){
        try{
            isHidden=false;
            canAutoHide = true;
            instance.setVisibility(VISIBLE);
            instance.countdownHide();
            instance.initShakeSensor();
        } catch (Exception e){
        }
    }

    /**
     * Closes the popup, unregisters the ShakeDetector singleton, removes the window and clears
     * instance so that addFloatWindow can create a new one. Setting canAutoHide to false makes any
     * pending countdown tick stop.
     */
    public static void removeFloatWindow(){
        try{
            if(popupWindow!=null) {
                popupWindow.dismiss();
                popupWindow = null;
                isPopupIdle = true;
            }

            if(instance!=null){
                canAutoHide = false;
                instance.sensorManager.unregisterListener(ShakeDetector.getInstance(context));
                windowManager.removeView(instance);
                instance=null;
            }
        }catch (Exception e){

        }
    }

    /**
     * Creates and adds the window only when none exists, passing the activity as both the context
     * and the activity. The empty listener is needed because onTouchEvent opens the popup only
     * when a listener is set. The windowManager and layoutParams used here are the static ones
     * filled during construction.
     */
    public static void addFloatWindow (Activity activity){
        if (instance == null){
            instance = new FloatWindowSmallView(activity, activity);
            instance.setOnClickListener(new FloatWindowSmallView.FloatClickListener(){
                @Override
                public void onClick() {

                }
            });
            windowManager.addView(instance, layoutParams);
        }
    }

    /**
     * A caller must set this to true before the first tap can open the popup, since the field
     * starts false.
     */
    public static void setReadyToShow(boolean ready){
        readyToShow = ready;
    }

    /**
     * Registers the ShakeDetector singleton for the accelerometer at game rate and installs a
     * listener that toggles the button. Shakes are ignored when there is no instance, after
     * hideFloatWindow has cleared shakeDetector, or while the hide animation is showing.
     */
    @SuppressLint("NewApi")
    public void initShakeSensor(){
        shakeDetector = ShakeDetector.getInstance(context);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(shakeDetector, sensor, SensorManager.SENSOR_DELAY_GAME);
        shakeDetector.setListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                if(instance !=null && shakeDetector!=null && !FloatWindowHideGif.isHideGifShowing) {
                    // Hiding by shake closes the popup and stops auto-hide. Showing again restores
                    // the full image and restarts the countdown, starting at 1300 near a side, and
                    // both cases vibrate for 100 ms.
                    if (instance.getVisibility() == View.VISIBLE) {
                        instance.setVisibility(View.GONE);
                        dismissPopupWindow();
                        canAutoHide = false;
                    } else {
                        instance.setVisibility(View.VISIBLE);
                        showTitle();
                        canAutoHide = true;
                        if(layoutParams.x < 250 || layoutParams.x > (ScreenUtil.getScreenWidth(context) - 250)) {
                            hideDelay = 1300;
                        }
                        countdownHide();
                    }

                    vibrator.vibrate(100);
                }
            }
        });
    }

    /**
     * When hidden is true, the instance goes GONE and auto-hide is turned off 200 ms later.
     * Otherwise the instance becomes visible and the countdown restarts, from 1300 when within 250
     * px of a side, so the snap follows after about 1 s.
     */
    public void setFloatHidden(boolean hidden){
        if(hidden) {
            instance.setVisibility(GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    canAutoHide = false;
                }
            }, 200);
        }else{
            instance.setVisibility(VISIBLE);
            canAutoHide = true;
            if(layoutParams.x < 250 || layoutParams.x > (ScreenUtil.getScreenWidth(context) - 250)) {
                hideDelay = 1300;
            }
            countdownHide();
        }

    }

    /**
     * Edge 1, which matches the left-side bar style, puts the window at x. Any other value lines
     * the button's right side up with the end of a bar that starts at x. With bar width 600, x 300
     * and button width 120, the window goes to 780.
     */
    public void moveTo(int x , int edge){
        if(edge == 1){
            layoutParams.x = x ;
        }else{
            layoutParams.x =  FloatButtonView.getViewWidth() + x - floatWidgetWidth ;
        }

        windowManager.updateViewLayout(instance, layoutParams);
    }

}
