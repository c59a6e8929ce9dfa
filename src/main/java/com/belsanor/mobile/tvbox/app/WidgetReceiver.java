/*
 * Receives app widget broadcasts and redraws widgets from the shared model held by App. Standard
 * widget updates use the ids from the intent extras, and the app's own update action uses every id
 * bound to this receiver. The left and right actions move one widget's programme position, but
 * only when auto-refresh is off. onReceive sets the autoRefresh and flag fields and onUpdate reads
 * them, so the two run in that order on the same instance. Each widget's position is stored in
 * default shared preferences under its id as a string.
 */
package com.belsanor.mobile.tvbox.app;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.appwidjet.WidgetManager;
import com.belsanor.mobile.tvbox.appwidjet.WidgetModel;
import com.belsanor.mobile.tvbox.appwidjet.WidgetView;
import com.belsanor.mobile.tvbox.util.PreferenceUtils;

/**
 * Broadcast receiver class for widget occasions
 * 
 */
public class WidgetReceiver extends BroadcastReceiver {
	// Log cat identifier
	private static final String TAG = WidgetReceiver.class.getSimpleName();

	/**
	 * Re-read from preferences at the start of every onReceive. When true, left and right actions
	 * are ignored and onUpdate reports completion to WidgetManager.
	 */
	private boolean autoRefresh;

	/**
	 * The navigation request handed from onReceive to onUpdate; 0 means none.
	 */
	private int flag;

	/**
	 * Overrided method that delegates supported widget actions to onUpdate
	 */

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d(Constants.TAG, WidgetReceiver.TAG + ".onReceive(" + intent + ")");
		autoRefresh = PreferenceUtils.getBoolean(context,
				R.string.pref_key_widget_auto_refresh, false);

		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			// With no extras, nothing is redrawn.
			if (extras != null) {
				int[] appWidgetIds = extras
						.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				this.onUpdate(context, intent, appWidgetIds);
			}
		} else if (WidgetManager.ACTION_WIDGET_UPDATE
				.equals(intent.getAction())) {
			int[] appWidgetIds = this.loadWidgetIds(context);
			this.onUpdate(context, intent, appWidgetIds);
		} else if (WidgetManager.ACTION_WIDGET_UPDATE_TO_LEFT_SIDE
				.equals(intent.getAction()) && !autoRefresh) {
			this.flag = 1;
			// With no extras the id stays 0, and the one-element array still reaches onUpdate.
			int appWidgetId = 0;
			Bundle extras = intent.getExtras();
			if (extras != null) {
				appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			}
			int[] appWidgetIds = new int[] { appWidgetId };
			this.onUpdate(context, intent, appWidgetIds);
		} else if (WidgetManager.ACTION_WIDGET_UPDATE_TO_RIGHT_SIDE
				.equals(intent.getAction()) && !autoRefresh) {
			this.flag = 2;
			int appWidgetId = 0;
			Bundle extras = intent.getExtras();
			if (extras != null) {
				appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			}
			int[] appWidgetIds = new int[] { appWidgetId };
			this.onUpdate(context, intent, appWidgetIds);
		}
	}

	/**
	 * Fetch active widgets identifiers from Widget manager
	 * 
	 * @param context
	 *            Application context
	 * 
	 * @return array of active widgets identifiers
	 */
	public int[] loadWidgetIds(final Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		ComponentName componentName = new ComponentName(context,
				WidgetReceiver.class);
		// May be empty when no widget is placed, in which case onUpdate returns early.
		return appWidgetManager.getAppWidgetIds(componentName);
	}

	/**
	 * Perform reload for widgets
	 * 
	 * @param context
	 * @param intent
	 * @param appWidgetIds
	 * 
	 */
	public void onUpdate(final Context context, final Intent intent,
			final int[] appWidgetIds) {
		Log.d(Constants.TAG, WidgetReceiver.TAG + ".onUpdate()");

		if (appWidgetIds == null || appWidgetIds.length == 0) {
			Log.d(Constants.TAG, WidgetReceiver.TAG + ": Update requested, but there were no active widgets. Ignoring.");
			return;
		}

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		App application = (App) context.getApplicationContext();
		WidgetView widgetView = application.getWidgetView();
		WidgetManager widgetManager = application.getWidgetManager();
		WidgetModel widgetModel = widgetManager.getModel();

		if (this.flag == 1 || this.flag == 2) {
			SharedPreferences shPref = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Only the first id is used for navigation. Its stored location (default 0) goes to
			// the model, and after the model moves, getLocation() is written back under the same
			// key.
			int location = shPref.getInt(String.valueOf(appWidgetIds[0]), 0);
			if (this.flag == 1) {
				// Flag 1 is the left-side action and calls previosProgramme; flag 2 is the right
				// side and calls nextProgramme.
				widgetModel.previosProgramme(context.getContentResolver(),
						location);
			} else if (this.flag == 2) {
				widgetModel.nextProgramme(context.getContentResolver(),
						location);
			}
			SharedPreferences.Editor editor = shPref.edit();
			editor
					.putInt(String.valueOf(appWidgetIds[0]), widgetModel
							.getLocation()).commit();
		}
		// Cleared before rendering so the next broadcast starts with no navigation. The early
		// return above skips this reset.
		this.flag = 0;

		// Each widget gets a fresh RemoteViews from R.layout.appwidget and is rendered from the
		// one shared model along with its own id.
		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.appwidget);
			widgetView.render(context, views, widgetModel, appWidgetId);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}

		// The manager is told the redraw finished only in auto-refresh mode.
		if (autoRefresh) {
			widgetManager.onRedrawComplete();
		}
	}

}
