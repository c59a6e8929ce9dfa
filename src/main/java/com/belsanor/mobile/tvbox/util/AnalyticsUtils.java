package com.belsanor.mobile.tvbox.util;

import android.content.Context;
import android.util.Log;

import com.belsanor.mobile.tvbox.Constants;

/**
 * Stand-in for the analytics service, which is not rebuilt here: page views and events are only
 * logged under Constants.TAG while Constants.ANALYTICS_ENABLED.
 */
public class AnalyticsUtils {

	private static AnalyticsUtils instance;

	private AnalyticsUtils() {
	}

	/**
	 * One instance for the whole process, made on first use; synchronized so two threads can't
	 * each make one.
	 */
	public static synchronized AnalyticsUtils getInstance(Context context) {
		if (instance == null) {
			instance = new AnalyticsUtils();
		}
		return instance;
	}

	public void trackPageView(String page) {
		if (Constants.ANALYTICS_ENABLED) {
			Log.d(Constants.TAG, "page view " + page);
		}
	}

	/**
	 * Logged as category/action/label/value, e.g. "event ui/click/about/0".
	 */
	public void trackEvent(String category, String action, String label, int value) {
		if (Constants.ANALYTICS_ENABLED) {
			Log.d(Constants.TAG, "event " + category + "/" + action + "/" + label + "/" + value);
		}
	}
}
