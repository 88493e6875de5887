package com.brivovex.sdk.union.util;

import android.os.Build;

import com.brivovex.sdk.union.common.DeviceInfo;

/**
 * 系统工具类
 */
public class SystemUtil {

    /**
     * The overlay permission matters where the float window uses the system-alert type, that is
     * everywhere but on MIUI and Flyme.
     */
    public static boolean needFloatPermissionCheck() {
        // True unless the ROM is recognised as MIUI or Flyme.
        return !(DeviceInfo.isMiui() || DeviceInfo.isFlyme());
    }

    /**
     * AppOps, which can refuse the overlay, exists from Android 4.4 on.
     */
    public static boolean isAppOpsCheckEnabled() {
        // KITKAT is API level 19.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
