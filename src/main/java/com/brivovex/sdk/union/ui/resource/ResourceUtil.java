/*
 * Turns resource names into ids at run time through Resources.getIdentifier in the app's own
 * package, so layouts, views, drawables and styles are found by name rather than through R fields.
 * getIdentifier returns 0 when no resource of that type has the name, and callers here pass that 0
 * on unchecked. dpToPx scales by screen density and rounds.
 */
package com.brivovex.sdk.union.ui.resource;

import android.content.Context;

/**
 * 读取资源文件id
 */

public class ResourceUtil {
    public static int getId(Context context, String type) {
        return context.getResources().getIdentifier(type, "id", context.getPackageName());
    }

    public static int getLayout(Context context, String type) {
        return context.getResources().getIdentifier(type, "layout", context.getPackageName());
    }

    public static int getDrawable(Context context, String type) {
        return context.getResources().getIdentifier(type, "drawable", context.getPackageName());
    }

    public static int getStyle(Context context, String type) {
        return context.getResources().getIdentifier(type, "style", context.getPackageName());
    }

    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5 px.
        return (int) (dp * scale + 0.5f);
    }
}
