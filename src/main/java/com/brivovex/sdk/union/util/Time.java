/*
 * Gives the current time in whole seconds since the epoch, and formats millisecond timestamps to
 * the minute.
 */
package com.brivovex.sdk.union.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间操作工具类
 *
 */
public class Time {

    public static String unixTime() {
        long timeStamp = System.currentTimeMillis() / 1000;
        return String.valueOf(timeStamp);
    }

    public static String formatTime(long time){
        // A new formatter is built per call and uses the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(new Date(time));
    }
}
