/*
 * Reports whether the device has an active network that is currently connected, for callers
 * deciding whether to go online.
 */
package com.belsanor.mobile.tvbox.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {

	private ConnectivityUtil() {
	}

	public static boolean isConnected(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which reads as offline.
		return info != null && info.isConnected();
	}
}
