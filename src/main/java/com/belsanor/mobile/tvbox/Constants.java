/*
 * Holds app-wide constant values: region code strings, the log tag, database name and version, the
 * channels file name, and switches for verbose logging and analytics.
 */
package com.belsanor.mobile.tvbox;

import com.belsanor.mobile.tvbox.app.App;

public final class Constants {
	private Constants() {
	}

	public static final String REGIONAL_CODE_UKRAINE = "380";
	public static final String REGIONAL_CODE_RUSSIA = "749";
	public static final String REGIONAL_CODE_BELARUS = "375";
	public static final String REGIONAL_CODE_GERMANY = "4930";

	public static final String TAG = "tvbox";

	public static final String DATABASE_NAME = "tvbox.db";

	public static final int DATABASE_VERSION = 10;

	/**
	 * Read from the App instance when this class first initializes, so it needs App's constructor
	 * to have run; before that getThis() returns null.
	 */
	public static final String AUTHORITY = App.getThis().getString(
			R.string.authority);

	public static final String UACODE = "UA-00000000-0";

	public static final String CHANNELS = "channels.xml";

	public static final int TIME_SHIFT_NOT_SET = 0;

	/**
	 * Gates the verbose Log calls in App and the receivers.
	 */
	public static final boolean LOGV = true;

	public static final boolean ANALYTICS_ENABLED = true;
}
