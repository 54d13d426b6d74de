/*
 * Stand-in for the "more apps" library's helpers: the installed-app check.
 */
package com.ixnotro.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
