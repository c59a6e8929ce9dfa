/*
 * An Application subclass that keeps itself in a static field for global access and owns the
 * shared widget manager and widget view. onCreate registers a receiver for screen and clock
 * broadcasts, opens and closes a writable database once through DbHelper, then builds
 * WidgetManager around a new WidgetModel and requests a reload. Screen-off and user-present events
 * are forwarded to the manager, and time or timezone changes request a reload. showRateDialog is a
 * separate static helper that uses counters stored in preferences to decide when to ask the user
 * for a rating.
 */
package com.belsanor.mobile.tvbox.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.appwidjet.WidgetManager;
import com.belsanor.mobile.tvbox.appwidjet.WidgetModel;
import com.belsanor.mobile.tvbox.appwidjet.WidgetView;
import com.belsanor.mobile.tvbox.provider.DbHelper;
import com.belsanor.mobile.tvbox.util.PreferenceUtils;

import java.util.Random;

public class App extends Application {

	/**
	 * Assigned in the constructor, so getThis() returns null until the framework creates App;
	 * Constants.AUTHORITY depends on this.
	 */
	private static App app;

	public static App getThis() {
		return App.app;
	}

	private WidgetManager widgetManager;

	private WidgetView widgetView;

	private static final String TAG = App.class.getSimpleName();

	public App() {
		app = this;
	}

	@Override
	public void onCreate() {
		// Let's call parent class method
		super.onCreate();

		if (Constants.LOGV) {
			Log.v(Constants.TAG, App.TAG + ".onCreate()");
		}

		// Register broadcast receiver for screen and time change events
		IntentFilter filter = new IntentFilter();
		// Screen-off and user-present (device unlocked) map to onScreenOff and onScreenOn, while
		// time and timezone changes both reload the widget model.
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		this.registerReceiver(this.stateReceiver, filter);

		// Initialize database
		SQLiteDatabase localDb = null;
		// Opens a writable database once at startup and closes it right away in finally; the null
		// check covers getWritableDatabase throwing before localDb is assigned.
		try {
			DbHelper dbHelper = new DbHelper(this);
			localDb = dbHelper.getWritableDatabase();
		} finally {
			if (localDb != null) {
				localDb.close();
			}
		}

		// Initialize widget manager and view
		WidgetModel widgetModel = new WidgetModel();
		this.widgetManager = new WidgetManager(this, widgetModel);
		this.widgetView = new WidgetView();
		// widgetManager must be assigned before this call, because reloadWidgetModel dereferences
		// it.
		reloadWidgetModel();
	}

	@Override
	public void onLowMemory() {
		// Let's call parent class method
		super.onLowMemory();

		if (Constants.LOGV) {
			Log.v(Constants.TAG, App.TAG + ".onLowMemory()");
		}
	}

	@Override
	public void onTerminate() {
		// Let's call parent class method
		super.onTerminate();

		if (Constants.LOGV) {
			Log.v(Constants.TAG, App.TAG + ".onTerminate()");
		}
	}

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				onScreenOn();
			} else if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
				reloadWidgetModel();
			} else if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
				reloadWidgetModel();
			}
		}
	};

	protected void onScreenOff() {
		if (Constants.LOGV) {
			Log.v(Constants.TAG, App.TAG + ".onScreenOff()");
		}

		this.widgetManager.onScreenOff();
	}

	protected void onScreenOn() {
		if (Constants.LOGV) {
			Log.v(Constants.TAG, App.TAG + ".onScreenOn()");
		}

		this.widgetManager.onScreenOn();
	}

	public void reloadWidgetModel() {
		this.widgetManager.requestReload();
	}

	public WidgetManager getWidgetManager() {
		return this.widgetManager;
	}

	public WidgetView getWidgetView() {
		return this.widgetView;
	}

	private static final int RATE_PRESSED_THRESHOLD = 1;
	private static final int RATE_TIME_THRESHOLD = 60000;
	private static final int RATE_TRYING_THRESHOLD = 10;

	/**
	 * Prompts only while RATE_PRESSED is at most 1 and at least 60000 ms have passed since
	 * RATE_TIME. A random target from 1 to 10 is picked once and stored. Each eligible call
	 * increments RATE_TRYING, and the dialog appears on the call where the old count equals the
	 * target. Example: with target 3, counts 0, 1 and 2 pass silently and the fourth eligible call
	 * shows the dialog; both counters then reset and RATE_TIME becomes now.
	 */
	public static void showRateDialog(final Context context) {
		final int ratePressed = PreferenceUtils.getInt(context, "RATE_PRESSED", 0);
		if (ratePressed <= RATE_PRESSED_THRESHOLD) {
			long rateTime = PreferenceUtils.getLong(context, "RATE_TIME", 0);
			long currentTime = System.currentTimeMillis();
			if (currentTime - rateTime >= RATE_TIME_THRESHOLD) {
				int rand = PreferenceUtils.getInt(context,
						"RATE_TRYING_THRESHOLD", 0);
				// 0 means no target is stored yet, which is also the state after the reset below.
				if (rand == 0) {
					rand = new Random().nextInt(RATE_TRYING_THRESHOLD) + 1;
					PreferenceUtils.putInt(context, "RATE_TRYING_THRESHOLD",
							rand);
				}
				int rateTrying = PreferenceUtils.getInt(context, "RATE_TRYING",
						0);
				PreferenceUtils.putInt(context, "RATE_TRYING", rateTrying + 1);
				if (rateTrying == rand) {
					PreferenceUtils.putInt(context, "RATE_TRYING_THRESHOLD", 0);
					PreferenceUtils.putInt(context, "RATE_TRYING", 0);
					PreferenceUtils.putLong(context, "RATE_TIME", currentTime);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setTitle("");
					builder.setMessage(R.string.market_rate);
					builder.setCancelable(true);
					builder.setNegativeButton(context
							.getText(android.R.string.cancel), null);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// ratePressed is the value captured when the dialog was built,
									// so the stored count becomes that snapshot plus one. Two OK
									// taps push it past the threshold of 1.
									PreferenceUtils.putInt(context,
											"RATE_PRESSED",
											ratePressed + 1);
									Uri uri = Uri.parse(context
											.getString(R.string.market_url));
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											uri);
									// NEW_TASK lets the market view start when context is not an
									// Activity.
									intent
											.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									context.startActivity(intent);
								}
							});
					builder.show();
				}
			}
		}
	}
}
