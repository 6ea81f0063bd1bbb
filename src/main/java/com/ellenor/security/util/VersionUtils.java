package com.ellenor.security.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtils {

	/**
	 * The app's versionCode from its manifest, or 0 if the package manager does not know the app.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
