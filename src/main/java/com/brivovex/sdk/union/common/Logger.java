package com.brivovex.sdk.union.common;

import android.util.Log;

public final class Logger {

    /**
     * Every method prints while level is -255, as enableLogging sets it. After disableLogging sets
     * it to 255, none prints, because no threshold exceeds 48.
     */
    private static int level = -255;

    public static void enableLogging() {
        level = -255;
    }

    public static void disableLogging() {
        level = 255;
    }

    public static void info(String message) {
        if (0 >= level){
            Log.i(Constants.TAG, message);
        }
    }

    public static void debug(String message) {
        if (16 >= level){
            Log.d(Constants.TAG, message);
        }
    }

    public static void verbose(String message) {
        // Verbose messages also go out at debug priority.
        if (32 >= level){
            Log.d(Constants.TAG, message);
        }
    }

    public static void error(String message) {
        if (48 >= level){
            Log.e(Constants.TAG, message);
        }
    }
	
}
