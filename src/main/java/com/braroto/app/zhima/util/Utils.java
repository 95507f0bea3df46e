/*
 * Static helpers that report the platform name, the OS release string and the screen density in
 * dots per inch.
 */
package com.braroto.app.zhima.util;

import android.content.Context;
import android.os.Build;

/**
 * 系统信息工具
 */
public class Utils {

	/**
	 * @return 平台名称
	 */
	public static String getPlatform() {
		return "Android";
	}

	/**
	 * @return 系统版本号
	 */
	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * @return 屏幕DPI
	 */
	public static int getDPI(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}
}
