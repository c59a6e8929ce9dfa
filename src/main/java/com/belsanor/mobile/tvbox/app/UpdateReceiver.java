/*
 * Handles a scheduled update broadcast. It logs the arrival time when verbose logging is on,
 * starts SyncService only if the system background data setting allows it, and in every case asks
 * SyncService.scheduleUpdate to schedule the next update from the current time.
 */
package com.belsanor.mobile.tvbox.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.service.SyncService;

public class UpdateReceiver extends BroadcastReceiver {

	private static final String TAG = UpdateReceiver.class.getSimpleName();

	/**
	 * Makes the log timestamp show both the date and the time.
	 */
	private static final int FORMAT_DATE = DateUtils.FORMAT_SHOW_TIME
			| DateUtils.FORMAT_SHOW_DATE;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (Constants.LOGV) {
			String receivedTime = DateUtils.formatDateTime(context, System
					.currentTimeMillis(), UpdateReceiver.FORMAT_DATE);
			Log.i(Constants.TAG, TAG + " Scheduled update received at " + receivedTime);
		}

		// Perform update only if background data is enabled
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Background data off: nothing is synced now. Either way the next update is scheduled,
		// passing the current time.
		if (cm.getBackgroundDataSetting()) {
			// SyncService.buildIntent builds the intent, and the sync runs in the service, not in
			// this short onReceive.
			context.startService(SyncService.buildIntent(context));
		} else {
			if (Constants.LOGV) {
				Log.i(Constants.TAG, TAG + " Background data disabled, ignoring scheduled update.");
			}
		}
		SyncService.scheduleUpdate(context, System.currentTimeMillis());
	}
}
