/*
 * A broadcast receiver that starts TimeUpdateService on every intent it gets, without checking the
 * action or passing on any extras.
 */
package com.belsanor.mobile.tvbox.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsanor.mobile.tvbox.service.TimeUpdateService;

public class TimeUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		context.startService(new Intent(context, TimeUpdateService.class));

	}
}
