/*
 * Singleton that stores the application context once and lazily reads SDK settings from the app's
 * manifest meta-data. initSdk must run with a non-null context before the getters, which otherwise
 * return null, 0 or an empty string without caching anything. Each getter caches the first value
 * it reads and returns it afterwards; orientation is a plain shared setting defaulting to
 * LANDSCAPE.
 */
package com.brivovex.sdk.union.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.brivovex.sdk.union.SdkManager;

public class SdkInfo {
	
	private static SdkInfo instance = new SdkInfo();
	
	/**
	 * Set by initSdk only while null, so the first context passed is kept for the life of the
	 * process.
	 */
	private static Context appContext;
	private static int orientation = SdkInfo.LANDSCAPE;
	private static String appKey;
    /**
     * Instance fields on the single shared instance, so they behave like the static caches.
     */
    private String jhSign;
    private int toutiaoAid;
    private String toutiaoName;
	private static String paySign;
	
	/**
	 * WEB and ACTIVITY are the kinds getSDKType can report; it always answers ACTIVITY.
	 */
	public static final int WEB = 0;
	public static final int ACTIVITY = 1;
	
	/**
	 * Orientation values for setOrientation; nothing here checks that a passed value is one of
	 * them.
	 */
	public static final int SENSOR = 4;
	public static final int LANDSCAPE = 6;
	public static final int PORTRAIT = 7;
	
	public static final String SDK_VERSION = "sdk_version";
	
	public static boolean getDebug() {
		return false;
	}
	public static int getSDKType() {
		return ACTIVITY;
	}
	
	/**
	 * 保存应用上下文并输出 version 信息，只生效一次
	 */
	public void initSdk(Context context) {
		// A null context is only logged, and a second call is ignored, keeping the first context.
		if (context == null) {
			Logger.debug(getClass().getSimpleName() + ", context is null");
		} else if (appContext == null) {
			Logger.info(getClass().getSimpleName() + ", init common sdk info");
			appContext = context;
			Logger.info(getClass().getSimpleName() + ", version: " + SdkManager.getInstance().getSdkVersion());
		} else {
			Logger.info("SdkInfo 只初始化一次, 忽略重复调用");
		}
	}
	
	private SdkInfo() {
			
	}
	
	public static SdkInfo getInstance() {
		return instance;
	}
	
	public String getAppKey() {
		try {
			if (appKey != null) {
				return appKey;
			}else if (appContext == null) {
				Logger.debug("context is null");
				return null;
			}else {
				ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
				// String.valueOf turns a missing YW_APPKEY entry into the text null, which is then
				// cached like a real key.
				appKey = String.valueOf(appInfo.metaData.get("YW_APPKEY"));
				return appKey;
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

    public String getJhSign(){
        try {
            if (jhSign != null) {
                return jhSign;
            } else if (null == appContext) {
                Logger.debug("context is null");
                return null;
            } else {
                ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                // Same pattern as getAppKey, reading the APP_SECRECT entry.
                jhSign = String.valueOf(appInfo.metaData.get("APP_SECRECT"));
                return jhSign;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getToutiaoAid() {
        try {
            // 0 means not cached yet, so a stored 0 or a failed parse reads the manifest again on
            // each call.
            if (0 != toutiaoAid) {
                return toutiaoAid;
            } else if (null == appContext) {
                Logger.debug("context is null");
                return 0;
            } else {
                ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                // Parses the entry's text form, so a number or a numeric string both work; a
                // non-numeric value is caught below and returns 0.
                toutiaoAid = Integer.parseInt(String.valueOf(appInfo.metaData.get("TT_AID")));
                return toutiaoAid;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        return 0;
    }

    public String getToutiaoName(){

        try {
            if (toutiaoName != null) {
                return toutiaoName;
            } else if (null == appContext) {
                Logger.debug("context is null");
                // Without a context this returns an empty string, unlike the other getters' null.
                return "";
            } else {
                ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                toutiaoName = String.valueOf(appInfo.metaData.get("TT_NAME"));
                return toutiaoName;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }
    
    public String getPaySign(){
    	try {
			if (paySign != null) {
				return paySign;
			}else {
				ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
				// getString yields null for a missing or non-string entry, so nothing is cached
				// and the next call reads again.
				paySign = appInfo.metaData.getString("YW_PAYSIGN");
				return paySign;
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
    }

    public static boolean isDebugEnable(Context context) {
        try {
        	ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        	// getBoolean gives false when YW_DEBUG is absent; this reads the passed context, not
        	// appContext, so it works before initSdk.
        	return applicationInfo.metaData.getBoolean("YW_DEBUG");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
	
	public void setOrientation(int orientation) {
		// Static, so the value is shared across the process even though the setter is an instance
		// method.
		SdkInfo.orientation = orientation;
	}
	
	public int getOrientation() {
		return orientation;
	}
}
