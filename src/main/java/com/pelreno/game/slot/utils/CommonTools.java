/*
 * Checks through PackageManager whether a package is installed, and gates Log.d output behind a
 * static debug switch that the other helpers log through.
 */
package com.pelreno.game.slot.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class CommonTools {
	/**
	 * Defaults to false, so logDebug stays silent until a caller sets it.
	 */
	public static boolean isDebug;

	/**
	 * 判断apk是否已安装
	 */
	public static boolean isApkAvailable(Context context, String packageName) {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return pInfo != null;
	}

	public static void logDebug(final String tag, String message){
		if (isDebug){
			Log.d(tag, message);
		}
	}
}
