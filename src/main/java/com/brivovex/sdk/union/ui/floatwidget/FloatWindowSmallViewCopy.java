/*
 * Drives a draggable floating icon window: touch events move the window through the shared
 * WindowManager parameters, a short tap opens a popup menu beside the icon, and dragging onto a
 * bottom prompt hides the widget. After a drag or a menu close, the icon counts down in 500 ms
 * steps while idle. It then slides 30 px every 10 ms to the nearer screen side and animates into a
 * narrow edge tab. Static flags such as isIdle, canInteract, isSnapping and actionLocked are
 * shared between these timed callbacks. Each down or move event calls resetIcon, which clears
 * isIdle and so stops a pending countdown.
 */
package com.brivovex.sdk.union.ui.floatwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.brivovex.sdk.union.ui.resource.ResourceUtil;

/**
 * 小悬浮窗，LinearLayout容器，里面有个图片
 */
public class FloatWindowSmallViewCopy extends LinearLayout {
    
    /**
     * Pulses for 60 ms each time a drag enters or leaves the hide zone.
     */
    private Vibrator vibrator;

    // 记录系统状态栏的高度
    private int statusBarHeight;

    // 用于更新小悬浮窗的位置
    private static WindowManager windowManager;

    // 小悬浮窗的参数
    private static WindowManager.LayoutParams layoutParams;

    /**
     * Content of the menu popup; its width decides how far left the menu is shifted when shown on
     * the right half.
     */
    private FloatButtonView buttonView;

    // 悬浮图标的宽度
    private int iconWidth;

    // 用于获取悬浮图标在屏幕上的位置
    private int[] screenLocation;

    /**
     * Tap gate for showMenu: a tap clears it before opening the menu and showMenu sets it back 300
     * ms later, so further taps inside that window open nothing.
     */
    private static boolean actionLocked = true;

    /**
     * 单例
     */

    private static FloatWindowSmallViewCopy instance;
    
    /**
     * True while the countdown may run; resetIcon clears it, so pending countdown steps stop on
     * the next touch.
     */
    private static Boolean isIdle = true;

    private static Activity activity;
    
    /**
     * View inside hidePromptPopup, queried during a drag for its position and size as the hide
     * target.
     */
    private static FloatWindowHidePrompt hidePrompt;

    // 记录手指按下时在小悬浮窗的X坐标
    private float touchOffsetX;

    // 记录手指按下时在小悬浮窗的Y坐标
    private float touchOffsetY;

    // 记录手指移动时的moveRawX坐标
    private float moveRawX;

    // 记录手指移动时的moveRawY坐标
    private float moveRawY;

    /**
     * Finger-down point in screen coordinates, with the status bar height taken off Y so it is in
     * the same frame as moveRawY.
     */
    private float downRawX;

    private float downRawY;

    /**
     * Created lazily by showMenu and set back to null by hideMenu, so reopening after a hide
     * builds a fresh popup.
     */
    private static PopupWindow menuPopup;
    
    /**
     * Non-null from the first dragging move until release; showHidePrompt builds it once per drag
     * while it is null.
     */
    private static PopupWindow hidePromptPopup;

    private ClickListener clickListener;
    
    /**
     * Milliseconds counted toward auto-hide; startHideCountdown adds 500 per tick and starts the
     * slide once it reaches 2000.
     */
    private int hideCountdown;
    
    private static Context context;
    
    /**
     * Cleared when the menu opens and set again when a drag dismisses it or hideMenu runs;
     * showMenu opens only while it is set.
     */
    private static boolean menuReady = true;
    
    public static FloatWindowSmallViewCopy getInstance() {
        return instance;
    }
    /**
     * Becomes true once a move travels 20 px on either axis from the down point, and is cleared at
     * the end of every up event.
     */
    private static boolean isDragging = false;
    
    private static boolean isInitialized = false;
    
    private LayoutParams logoParams;

    /**
     * Set when slideToEdge reaches a side; it stops the 10 ms slide loop and stays set until 500
     * ms after the edge animation.
     */
    private boolean isSnapping;

    /**
     * Cleared when the auto-slide starts and restored at the end of animateToEdge; while false,
     * drags do not move the window and taps do not open the menu.
     */
    private boolean canInteract = true;

    /**
     * Reset on each down; during a drag it is false while the finger is inside the hide zone, and
     * handleRelease reads it to decide whether to hide.
     */
    private static boolean canVibrate = true;
    
    /**
     * Set when the dragged window reaches x ≤ 0 or the right limit; on release this makes the
     * slide start at once.
     */
    private static boolean isAtEdge = false;

    private static View  contentView;

    protected FloatWindowSmallViewCopy() {
        super(null);

    }

    /**
     * Handles each gesture in three phases and returns true for every event, so move and up events
     * keep arriving. The status bar height is fetched on every event because the stored Y values
     * are offset by it.
     */
    @SuppressLint("NewApi")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        statusBarHeight = ScreenUtil.getStatusBarHeight(context);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	// A new touch restores the full-size icon and stops any running auto-hide
            	// countdown.
            	resetIcon();
                // Offset of the finger inside the view, kept so that the same point stays under
                // the finger while dragging.
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY() - statusBarHeight;
                // A tap without moves is measured from here, not from the last gesture's moves.
                moveRawX = downRawX;
                moveRawY = downRawY;
                
                // Each gesture starts outside the hide zone.
                canVibrate = true;
                break;

            case MotionEvent.ACTION_UP:
                // Runs first, so the prompt is removed and a drop on it has taken effect before
                // the drag or tap branch below.
                handleRelease();

                // Absolute distance from the down point; for example, a down at 100 and a last
                // move at 130 give 30.
                float deX = Math.max(downRawX, moveRawX) - Math.min(downRawX, moveRawX);

                float deY = Math.max(downRawY, moveRawY) - Math.min(downRawY, moveRawY);

                // A release ends a drag when isDragging was set; otherwise it is handled as a tap.
                if (((deX > 20 || deX < 0)
                        && deY > 20)
                        || isDragging) {
                	isIdle = true;
                	// Within 250 px of either side the count starts at 1300, so it passes 2000
                	// after two 500 ms ticks (1800, 2300) instead of four from 0.
                	if(layoutParams.x < 250 || layoutParams.x > ScreenUtil.getScreenWidth(context) - 250){
                        hideCountdown = 1300;
                    }
                	// When the window was pushed against a side, the content scroll is undone and
                	// the count is set to 2000, so the slide starts on the first call.
                	if(isAtEdge){
                		contentView.setScrollX(0);
                		hideCountdown = 2000;
                	}
                	
                	startHideCountdown();
				} else {
					if (clickListener != null && canInteract) {
						clickListener.onFloatClick();

						if (actionLocked) {
							actionLocked = false;

							// A tap within 30 px of the right screen edge opens the menu after a
							// 200 ms delay instead of at once.
							if (downRawX > ScreenUtil.getScreenWidth(context) - 30) {

								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										showMenu();
									}
								}, 200);

							} else {
								showMenu();
							}
						}
						
						// When getIsFloatWidgetEnable() is false, the icon is marked idle again,
						// but no countdown is started here.
						if(!FloatButtonView.getIsFloatWidgetEnable()) {
							isIdle = true;
						}
					}
				}
                isDragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
            	resetIcon();
                moveRawX = event.getRawX();
                moveRawY = event.getRawY() - statusBarHeight;

                float de_X = Math.max(downRawX, moveRawX) - Math.min(downRawX, moveRawX);
                float de_Y = Math.max(downRawY, moveRawY) - Math.min(downRawY, moveRawY);
                
				// Once dragging, each move repositions the window and tests whether the finger is
				// over the hide prompt.
				if (isDragging) {
					updateWindowPosition();
					showHidePrompt();
					if (hidePrompt != null && hidePrompt.isShown()) {
						float xoff = hidePrompt.getViewX();
						float yoff = hidePrompt.getViewY();
						int hiw = hidePrompt.getViewWidth();
						int hih = hidePrompt.getViewHeight();
						// The hit zone is the prompt's horizontal span widened by half an icon on
						// each side, and any Y below yoff - hih - iconWidth/2; for example, yoff
						// 1800, height 200 and icon 120 give a threshold of 1540.
						if (moveRawX > xoff - iconWidth/2 && moveRawX < xoff + hiw + iconWidth/2 && moveRawY > yoff - hih - iconWidth/2) {
							hidePrompt.setHighlighted(true);
							// Vibrates only on the transition into the zone, not on every move
							// inside it.
							if(canVibrate) {
								vibrator.vibrate(60);
								canVibrate = false;
							}
							
						}else {
							hidePrompt.setHighlighted(false);
							// Vibrates once on leaving the zone and marks the finger as outside
							// again.
							if(!canVibrate) {
								vibrator.vibrate(60);
								canVibrate = true;
							}
						}
					}
				}else {
					// Dragging starts only after 20 px on either axis, so small jitter during a
					// tap does not move the window.
					if (de_X >= 20 || de_Y >= 20) {
						isDragging = true;
						updateWindowPosition();
					}
				}
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Places the window so the touched point stays under the finger; for example, a finger at raw
     * X 300 that touched 40 px into the view gives x 260. It also closes any open menu and scrolls
     * the content when x passes a side.
     */
    @SuppressLint("NewApi")
	private void updateWindowPosition() {
    	if (canInteract) {			
            layoutParams.x = (int) (moveRawX - touchOffsetX);
            layoutParams.y = (int) (moveRawY - touchOffsetY);
            
            windowManager.updateViewLayout(this, layoutParams);
            if (menuPopup != null && menuPopup.isShowing()) {
            	menuPopup.dismiss();
            	menuReady = true;
            }
            // Scroll equals how far x is past the limit; x -15 gives setScrollX(15). On a 1080 px
            // screen with a 120 px icon, x 980 gives setScrollX(-20).
            if(layoutParams.x <= 0) {
            	isAtEdge = true;
            	int scrollX = iconWidth - (iconWidth - layoutParams.x);
            	contentView.setScrollX(-scrollX);
            }else if(layoutParams.x >= ScreenUtil.getScreenWidth(context) - iconWidth){
            	isAtEdge = true;
            	int scrollX = iconWidth - (iconWidth - (ScreenUtil.getScreenWidth(context) - iconWidth - layoutParams.x) );
            	contentView.setScrollX(scrollX);
            } else {
            	isAtEdge = false;
            	contentView.setScrollX(0);
            }
            
            
		}
        
    }
    
    /**
     * Moves the window 30 px per 10 ms step toward the nearer side, re-posting itself until it
     * arrives; for example, x 100 becomes 70, 40 and 10, then -20 is clamped to 0 and the edge
     * animation begins.
     */
    private void slideToEdge() {
    	int swidth = ScreenUtil.getScreenWidth(context);
    	layoutParams.y = (int) (moveRawY - touchOffsetY);
    	
    	// An x of exactly half the width goes left.
    	if(layoutParams.x <= swidth / 2) {
    		layoutParams.x = layoutParams.x - 30;
    		if(layoutParams.x < 1) {
    			layoutParams.x = 0;
    			isSnapping = true;
    			animateToEdge();
    		}
    		windowManager.updateViewLayout(this, layoutParams);
        }else if (layoutParams.x > swidth / 2){
        	layoutParams.x = layoutParams.x + 30;
        	if(layoutParams.x > swidth - 1) {
    			// The right side is stored as x equal to the screen width, the exact value
    			// animateToEdge checks for.
    			layoutParams.x = swidth;
    			isSnapping = true;
    			animateToEdge();
    		}
        	windowManager.updateViewLayout(this, layoutParams);
        }
    	
    	// isSnapping ends the loop; it is set in the same call that reaches a side.
    	if(!isSnapping) {
    		new Handler().postDelayed(new Runnable() {
        		
        		@Override
        		public void run() {
        			slideToEdge();
        		}
        	}, 10);
    	}
    	
    }

	/**
	 * Puts the icon back to its normal drawable at full width, undoing the edge tab, and clears
	 * isIdle and the count, so a pending countdown tick stops.
	 */
	@SuppressLint("NewApi")
	public void resetIcon() {
    	isIdle = false;
	    hideCountdown = 0;
	    Drawable drawable = context.getResources().getDrawable(ResourceUtil.getDrawable(activity, "yw_title_floatwindow"));
		logoImage.setImageDrawable(drawable);
		logoParams.width = iconWidth;
		logoImage.setLayoutParams(logoParams);
        logoImage.setAlpha(1f);
    }

    public static abstract interface ClickListener{

        public abstract void onFloatClick();

    }

    public void setOnClickListener(ClickListener listener) {
        this.clickListener = listener;
    }
    
    private ImageView logoImage;
    
    /**
     * While idle, each call adds 500 and calls itself again 500 ms later on the main thread, until
     * the count reaches 2000. Starting from 0, the slide begins after four ticks, about 2 s. It
     * starts only if the icon is still idle and interactive.
     */
    public void startHideCountdown() {
    	
    	if(hideCountdown >= 2000) {
    		if(isIdle && canInteract) {
    			// Blocks drags and taps for the whole slide and edge animation.
    			canInteract = false;
    			slideToEdge();
			}
		} else if(isIdle) {
    		hideCountdown = hideCountdown + 500;
    		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            	  @Override
            	  public void run() {
            		  startHideCountdown();
            	  }
            
            }, 500);
		}
    	
    }
    
    /**
     * Runs only after slideToEdge reached a side. The logo first slides outward by one icon width
     * over 300 ms, then switches to that side's edge drawable, slides back in and shrinks to a
     * third of the width; interaction returns 500 ms after that.
     */
    @SuppressLint("NewApi")
	public void animateToEdge() {
    	if(isSnapping) {
    		TranslateAnimation animation = null;
        	if(layoutParams.x == ScreenUtil.getScreenWidth(context)) {
        		animation = new TranslateAnimation(logoImage.getX(), logoImage.getX() + iconWidth, logoImage.getY(), logoImage.getY());
            } else if(layoutParams.x == 0) {
                animation = new TranslateAnimation(logoImage.getX(), logoImage.getX() - iconWidth, logoImage.getY(), logoImage.getY());
            }
        	
        	if(animation != null) {
        		animation.setDuration(300);
                logoImage.startAnimation(animation);
        	}
        	
        	new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      		  
        		@SuppressLint("NewApi")
				@Override
      		  	public void run() {
        			Resources res = context.getResources();
        			TranslateAnimation animation = null;
        			if(layoutParams.x == ScreenUtil.getScreenWidth(context)) {
        	    		Drawable drawable = res.getDrawable(ResourceUtil.getDrawable(activity, "yw_float_logo_right"));
        	    		logoImage.setImageDrawable(drawable);
        	    		logoImage.setPadding(0, ResourceUtil.dpToPx(context, 5), ResourceUtil.dpToPx(context, 6), ResourceUtil.dpToPx(context, 5));
        	    		animation = new TranslateAnimation(logoImage.getX() + iconWidth, logoImage.getX(), logoImage.getY(), logoImage.getY());

        	        } else if(layoutParams.x == 0) {
        	        	Drawable drawable = res.getDrawable(ResourceUtil.getDrawable(activity, "yw_float_logo_left"));
        	    		logoImage.setImageDrawable(drawable);
        	    		logoImage.setPadding(0, ResourceUtil.dpToPx(context, 5), 0, ResourceUtil.dpToPx(context, 5));
        	            animation = new TranslateAnimation(logoImage.getX() - iconWidth, logoImage.getX(), logoImage.getY(), logoImage.getY());
        	        }
        			
        			if(animation != null) {
        				animation.setDuration(300);
        			    logoImage.startAnimation(animation);
        			    // For example, a 120 px icon is narrowed to 40 px; resetIcon restores the
        			    // full width on the next touch.
        			    logoParams.width = iconWidth/3;
        			    logoImage.setLayoutParams(logoParams);
        			}

        			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                  		  
                		@Override
              		  	public void run() {
                			canInteract = true;
                			isSnapping = false;
              		  	}
                
                    }, 500);
      		  	}
      		
	        }, 300);
    	}
    }

    /**
     * Opens the menu beside the icon, or closes it if it is already showing or menuReady is
     * cleared. The left or right half of the screen chooses the bar style and where the menu is
     * placed.
     */
    @SuppressLint("NewApi")
    public void showMenu() {
        if (menuPopup == null) {
            menuPopup = new PopupWindow(buttonView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        ColorDrawable dw = new ColorDrawable(0);
        // 设置弹出窗体的背景
        menuPopup.setBackgroundDrawable(dw);
        menuPopup.update();
        menuPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // 设置弹出窗体可点击
        menuPopup.setTouchable(true);

        if (layoutParams.x < ScreenUtil.getScreenWidth(context) / 2) {

            if (menuPopup != null && !menuPopup.isShowing()&& menuReady) {
            	menuReady = false;
            	FloatButtonView.setBarStyle(1);
                logoImage.getLocationOnScreen(screenLocation);
                ScaleAnimation animation = new ScaleAnimation(logoImage.getX() + FloatButtonView.getViewWidth(), logoImage.getX(), 0.0f, 0.0f);
                buttonView.startAnimation(animation);
                menuPopup.showAtLocation(buttonView, Gravity.NO_GRAVITY, screenLocation[0], screenLocation[1]);
                FloatButtonView.updateScreenPosition(1);
            } else {
                hideMenu();
            }

        } else {

            if (menuPopup != null && !menuPopup.isShowing()&& menuReady) {
            	menuReady = false;
            	FloatButtonView.setBarStyle(2);
                int viewWidth = buttonView.getViewWidth();
                logoImage.getLocationOnScreen(screenLocation);
                // The right end of the menu lines up with the icon's right end; for example, an
                // icon at 960 with a 400 px menu and a 120 px icon gives 680, so the menu ends at
                // 1080.
                menuPopup.showAtLocation(buttonView, Gravity.NO_GRAVITY, screenLocation[0] - viewWidth + iconWidth, screenLocation[1]);
                FloatButtonView.updateScreenPosition(2);
            } else {
                hideMenu();
            }
        }

        // Re-arms the tap gate 300 ms after every call, whether the menu was opened or closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                actionLocked = true;
            }
        }, 300);

    }

    /**
     * Dismisses and drops the popup, then marks the icon idle and restarts the countdown, so it
     * slides away after the menu closes. Expects menuPopup to be non-null.
     */
    private void hideMenu() {
        menuPopup.dismiss();
        menuPopup = null;
        isIdle = true;
        menuReady = true;
        startHideCountdown();
    }
    
    /**
     * Shows the drop-to-hide target at the bottom center of the activity content. It is built only
     * while hidePromptPopup is null; handleRelease nulls it, so each drag gets a new prompt.
     */
    @SuppressLint("NewApi")
	public void showHidePrompt() {
		if (hidePromptPopup == null) {
			hidePrompt = new FloatWindowHidePrompt(context);
			hidePromptPopup =  new PopupWindow(hidePrompt, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ColorDrawable dw = new ColorDrawable(0);
	        // 设置弹出窗体的背景
			hidePromptPopup.setBackgroundDrawable(dw);
			hidePromptPopup.update();
			hidePromptPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
	        // 设置弹出窗体可点击
			hidePromptPopup.setTouchable(true);
	        
			View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			
			hidePromptPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}

	}
    
    /**
     * Hiding makes the widget GONE and clears isIdle 200 ms later, which stops a countdown already
     * running. Showing marks it idle and restarts the countdown, shortened near the sides as after
     * a drag.
     */
    public void setHidden(boolean hidden) {
		if(hidden) {
			instance.setVisibility(View.GONE);
			
			new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	isIdle = false;
	            }
	        }, 200);
		}
		else {
			instance.setVisibility(View.VISIBLE);
			isIdle = true;
			
			if(layoutParams.x < 250 || layoutParams.x > ScreenUtil.getScreenWidth(context) - 250){
                hideCountdown = 1300;
            }
			
			startHideCountdown();
		}
			
	}

	/**
	 * Runs at the start of every up event: removes the prompt and, if canVibrate is false because
	 * the finger was lifted inside the hide zone, hides the widget and plays the hide animation.
	 */
	public void handleRelease(){

		if(hidePromptPopup != null && hidePromptPopup.isShowing()) {
			hidePromptPopup.dismiss();
			hidePromptPopup = null;
		}
		
		if(!canVibrate) {
			setHidden(true);
			FloatWindowHideGif hideGif = new FloatWindowHideGif(activity);
			hideGif.show();
		}
	}
}
