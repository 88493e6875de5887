/*
 * Finds the app's own package file through the source directory in its application info and passes
 * it to c.a. getChannel returns a() of that result, or the caller's default when it is null.
 */
package com.talletra.apk.reader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

import walle.b;
import walle.c;

public final class ChannelReader {
    @Nullable
    public static String getChannel(@NonNull Context context, @NonNull String defValue) {
        String channel = defValue;
        b channelInfo = readChannel(context);
        if (channelInfo != null) {
            channel = channelInfo.a();
        }
        return channel;
    }

    @Nullable
    public static b readChannel(@NonNull Context context) {
        String apkPath = getApkPath(context);
        // A null or empty path skips the read and returns null.
        return TextUtils.isEmpty(apkPath) ? null : c.a(new File(apkPath));
    }

    @Nullable
    private static String getApkPath(@NonNull Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            return applicationInfo == null ? null : applicationInfo.sourceDir;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
