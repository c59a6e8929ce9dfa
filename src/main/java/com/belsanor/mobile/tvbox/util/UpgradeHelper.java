/*
 * Detects a new install or version by comparing the package's versionCode with the string stored
 * under pref_key_installed_version.
 */
package com.belsanor.mobile.tvbox.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.belsanor.mobile.tvbox.R;

/**
 * Tells whether this version was started before: the upgrade notice shows until setUpgraded
 * stores the package's versionCode.
 */
public class UpgradeHelper {

	private UpgradeHelper() {
	}

	public static boolean hasUpgrade(Context context) {
		// Compared as strings: when nothing has been stored yet, null never equals the code, so a
		// first install also reports an upgrade.
		return !String.valueOf(getVersionCode(context)).equals(
				PreferenceUtils.getString(context, R.string.pref_key_installed_version, null));
	}

	public static void setUpgraded(Context context) {
		PreferenceUtils.putString(context, R.string.pref_key_installed_version,
				String.valueOf(getVersionCode(context)));
	}

	private static int getVersionCode(Context context) {
		try {
			// Flags 0 requests no extra package details, only the versionCode read here.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package cannot be found, the version reads as 0, which is then
			// compared and stored like any other value.
			return 0;
		}
	}
}
