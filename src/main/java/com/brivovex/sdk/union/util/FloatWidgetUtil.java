/*
 * Tells the user how to allow the floating window, closes it through UnionSDK, then always ends by
 * throwing to the caller.
 */
package com.brivovex.sdk.union.util;

import android.content.Context;
import android.widget.Toast;

import com.brivovex.sdk.union.UnionSDK;

/**
 * 悬浮窗工具类
 * */
public class FloatWidgetUtil {
	/**
	 * 显示悬浮窗权限提示
	 * */
	public static void showFloatPermissionTip(Context context){
		try {
			Toast.makeText(context, "开启悬浮窗失败，请进入手机管家->权限隐私->悬浮窗管理，允许游戏的悬浮窗显示", Toast.LENGTH_LONG)
			.show();
			UnionSDK.getInstance().onCloseFloatWidget();
			// 关闭悬浮窗后总是向调用方抛出异常
			throw new Exception();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Casting to an inferred unchecked type lets a checked Throwable escape without a throws
	 * clause, so the call never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
