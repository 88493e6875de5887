/*
 * Static helpers that read device facts for the SDK: OS version and model from Build, vendor ROM
 * detection, IMEI and Android ID, the network operator name and a large-screen check. isMiui falls
 * back to the build.prop table parsed by BuildProp, while isFlyme reads a system property through
 * getSystemProperty, which calls android.os.SystemProperties by reflection.
 */
package com.brivovex.sdk.union.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Build.VERSION;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceInfo {
    @SuppressLint("NewApi")
	public static int getSdkInt() {
        return VERSION.SDK_INT;
    }

    public static String getReleaseVersion() {
        return VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    @SuppressLint("NewApi")
	public static boolean isMiui() {
        boolean result = false;
        String manufacturer = Build.MANUFACTURER;
        String os = Build.BRAND;
        // Exact, case-sensitive match on manufacturer or brand; build.prop is read only when
        // neither matches.
        if (manufacturer.equals("Xiaomi") || os.equals("Xiaomi")) {
            result = true;
        } else {
            try {
                // A failed build.prop read arrives here as a checked IOException thrown through
                // BuildProp and is caught by the Exception handler below, leaving result false.
                BuildProp buildProp = BuildProp.newInstance();
                // Any one of the three keys being present counts as MIUI.
                if (buildProp.getProperty(
                        "ro.miui.ui.version.code", null) != null
                        || buildProp.getProperty(
                        "ro.miui.ui.version.name", null) != null
                        || buildProp.getProperty(
                        "ro.miui.internal.storage", null) != null) {
                    result = true;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static boolean isFlyme() {
        // A null result from a failed reflective call and an empty value both yield false.
        String displayId = getSystemProperty("ro.build.display.id", "");
        // The lowercased check makes the match case-insensitive, so Flyme or FLYME also count.
        return !TextUtils.isEmpty(displayId)
                && (displayId.contains("flyme") || displayId.toLowerCase().contains("flyme"));
    }
    
	private static String getSystemProperty( String property,
            String defaultValue ) {

        String retVal = null;

        // SystemProperties is looked up by name at run time and its get(String, String) is called
        // reflectively.
        final String CLASS = "android.os.SystemProperties";
        Class< ? > clazz = null;
        try {
            clazz = Class.forName( CLASS );
        } catch( ClassNotFoundException e ) {
            Logger.error( "SystemUtil" + "=================>" + e.getMessage() );
            // Every failure path returns null, not defaultValue; defaultValue comes back only
            // through a successful get.
            return retVal;
        }
        final String GET = "get";
        Method mthd_get = null;
        Class< ? >[] args = new Class< ? >[]{ String.class, String.class };
        try {
            mthd_get = clazz.getMethod( GET, args );
        } catch( NoSuchMethodException e ) {
            Logger.error( "SystemUtil" + "=================>" + e.getMessage() );
            return retVal;
        }
        try {
            Object[] funcArgs = new String[]{ property, defaultValue };
            // get is static, so the class passed as receiver is ignored by invoke.
            Object rc = mthd_get.invoke( clazz, funcArgs );
            // A non-String result leaves retVal null.
            if( rc instanceof String ) {
                retVal = (String)rc;
            }
        } catch( IllegalAccessException e ) {
            Logger.error( "SystemUtil" + "=================>" + e.getMessage() );
        } catch(IllegalArgumentException e ) {
        	Logger.error( "SystemUtil" + "=================>" + e.getMessage() );
        } catch( InvocationTargetException e ) {
        	Logger.error( "SystemUtil" + "=================>" + e.getMessage() );
        }
        return retVal;
    }
	
	@SuppressLint("MissingPermission")
	public static String getImei(Context context){
		String imei = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (null != telephonyManager) {
			// imei stays null when the telephony service is unavailable.
			imei = telephonyManager.getDeviceId();
		}
		
		return imei;
	}
	
	public static String getAndroidId(Context context){
		return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * 根据网络运营商代码返回中国移动、中国联通、中国电信，其余返回未知
	 */
	public static String getOperatorName(Context context) {
		String operatorName = "未知";
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator code is matched by prefix, so 46000 and 46002 give the same name; any other
		// code, including an empty one, keeps the default.
		String operatorCode = telephonyManager.getNetworkOperator();
		if (operatorCode != null) {
			if (operatorCode.startsWith("46000") || operatorCode.startsWith("46002")) {
				operatorName = "中国移动";
			} else if (operatorCode.startsWith("46001")) {
				operatorName = "中国联通";
			} else if (operatorCode.startsWith("46003")) {
				operatorName = "中国电信";
			}
		}
		return operatorName;
	}
	
	/**
	 * 判断是否是大屏幕手机
	 */
    public static boolean isTablet(Context context) {
        // Masks the size bits of screenLayout and compares with LARGE, so large and extra-large
        // screens count and small or normal ones do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
