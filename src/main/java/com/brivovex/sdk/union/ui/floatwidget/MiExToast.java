/*
 * Makes a toast view draggable: the constructor creates a Toast and inflates the float-window
 * layout with this object as its touch listener. A down event records the offset inside the view.
 * Move and up events then place the window so that point stays under the finger, writing into
 * layoutParams and calling updateViewLayout on the toast's view. hide() calls hideMethod
 * reflectively on toastTarget only while isShowing is set, so a repeated call does nothing.
 */
package com.brivovex.sdk.union.ui.floatwidget;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.brivovex.sdk.union.common.Logger;
import com.brivovex.sdk.unionsdk.R;

import java.lang.reflect.Method;

/**
 * 可拖动位置的Toast
 */
public class MiExToast implements View.OnTouchListener{
    
	private Object toastTarget;
    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams layoutParams;
    private Toast toast;
    private Method hideMethod;
    
    // 用于更新小悬浮窗的位置
    private WindowManager windowManager;
    
    private float rawX;
    private float rawY;
    private float touchOffsetX;

    /**
     * 记录手指按下时在小悬浮窗的Y坐标
     */
    private float touchOffsetY;

    private int gravity = 2;

    private int duration = -1;
    
    private boolean isShowing = false;
    
    private android.os.Handler handler = new android.os.Handler();
    
    private boolean isDismissed = false;
    
    /**
     * Wraps hide() so it can be posted with a delay on handler.
     */
    private Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            hide();
        }

    };

    public void hide() {
        if (isShowing) {
            // A reflective failure is only printed; isShowing is cleared either way, so later
            // calls return at once.
            try {
                hideMethod.invoke(toastTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isShowing = false;
        }
    }
    
    private Context context;

    private View contentView;

    public MiExToast(final Context context) {
        this.context = context;
        if(toast == null) {
        	toast = new Toast(this.context);
        }
        
        LayoutInflater inflate = (LayoutInflater)this.context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);     
        contentView  = inflate.inflate(R.layout.yw_float_window, null);
        
        contentView.setOnTouchListener(this);
    }

    /**
     * For example, a finger at raw 500, 800 pressed 30, 20 into the view gives window position
     * 470, 780.
     */
    private void updatePosition() {
        layoutParams.x = (int) (rawX - touchOffsetX);
        layoutParams.y = (int) (rawY - touchOffsetY);

        windowManager.updateViewLayout(toast.getView(), layoutParams); //这里刷新位置
    }

	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Read before the switch, so the down event also sets the position used by later updates.
		rawX = event.getRawX();
        rawY = event.getRawY();
        
        Logger.debug("currP currX" + rawX + "====" + "currY" + rawY);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                Logger.debug("startP startX" + touchOffsetX + "====" + "startY" + touchOffsetY);
                break;

            case MotionEvent.ACTION_MOVE:
            	updatePosition();
                break;

            case MotionEvent.ACTION_UP:
            	updatePosition();
                break;
        }

        // Returning true keeps move and up events coming to this listener.
        return true;
	}
}
