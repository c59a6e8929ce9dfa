/*
 * Drives the widget's refresh cycle around a shared WidgetModel. onRedrawComplete schedules a task
 * that waits for the interval stored in preferences, advances the model to its next programme and
 * calls requestRedraw. requestRedraw broadcasts ACTION_WIDGET_UPDATE, but only while the running
 * flag is set. onRedrawComplete is the only place a tick is scheduled, so the cycle continues only
 * if it is called again after each redraw. Screen-off clears the flag, which stops the broadcasts;
 * screen-on sets it and redraws at once.
 */
package com.belsanor.mobile.tvbox.appwidjet;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.util.PreferenceUtils;
import com.belsanor.mobile.tvbox.util.ScheduledTask;

import java.util.TimerTask;

public class WidgetManager {

	public final static String ACTION_WIDGET_UPDATE = Constants.AUTHORITY
			+ ".action.WIDGET_UPDATE";

	public final static String ACTION_WIDGET_UPDATE_TO_LEFT_SIDE = Constants.AUTHORITY
			+ ".action.WIDGET_UPDATE_TO_LEFT_SIDE";

	public final static String ACTION_WIDGET_UPDATE_TO_RIGHT_SIDE = Constants.AUTHORITY
			+ ".action.WIDGET_UPDATE_TO_RIGHT_SIDE";

	public final static String ACTION_WIDGET_RELOAD = Constants.AUTHORITY
			+ ".action.WIDGET_RELOAD";

	public final static String EXTRAS_WIDGET_BTN_VALUE = "Value";

	private final Context context;
	private final WidgetModel model;
	private final ScheduledTask pingTimer;
	/**
	 * Starts true. Only onScreenOff clears it and only onScreenOn sets it again.
	 */
	private boolean running;

	public WidgetManager(Context context, WidgetModel model) {
		this.context = context;
		this.model = model;
		this.pingTimer = new ScheduledTask.DefaultScheduledTask();
		this.running = true;
	}

	public WidgetModel getModel() {
		return model;
	}

	/**
	 * Schedules switching to the next programme after the configured refresh
	 * interval.
	 */
	public void onRedrawComplete() {
		final String strInterval = PreferenceUtils.getString(context,
				R.string.pref_key_widget_refresh_interval, null);
		// The preference default is null, so a missing setting makes Long.parseLong throw
		// NumberFormatException before anything is scheduled.
		long refreshInterval = Long.parseLong(strInterval);
		pingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The model is advanced before the broadcast so that the redraw already sees the
				// new current programme.
				model.nextProgramme(context.getContentResolver());
				requestRedraw();
			}
		}, refreshInterval);
	}

	/**
	 * Invoke when screen turns off. Further redraw requests are ignored.
	 */
	public void onScreenOff() {
		running = false;
	}

	/**
	 * Invoke when screen turn on. Immediately refreshes widget view and
	 * continue refresh cycle.
	 */
	public void onScreenOn() {
		running = true;
		// A redraw is requested right away instead of waiting for a tick, because ticks scheduled
		// while the flag was off produced no broadcast.
		requestRedraw();
	}

	/**
	 * Perform redraw request.
	 */
	public void requestRedraw() {
		if (!running) {
			Log.v(Constants.TAG, "Redraw request ignored: running=" + running);
			return;
		}
		final Intent intent = new Intent(ACTION_WIDGET_UPDATE);
		context.sendBroadcast(intent);
	}

	/**
	 * Reload the model and perform redraw request.
	 */
	public void requestReload() {
		// reload resets the model's index to 0, so the redraw shows the first programme of the
		// fresh list.
		model.reload(context.getContentResolver());
		requestRedraw();
	}

}
