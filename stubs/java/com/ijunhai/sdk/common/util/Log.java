/*
 * Stand-in for the channel framework's log helper (com.ijunhai.sdk.common.util), which no registry
 * serves: writes to Android's log.
 */
package com.ijunhai.sdk.common.util;

public class Log {
    public static void d(String message) {
        android.util.Log.d("ChannelAPI", message);
    }
}
