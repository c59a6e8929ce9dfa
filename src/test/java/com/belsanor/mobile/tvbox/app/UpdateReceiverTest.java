/*
 * Robolectric tests for the broadcasts that drive syncing. A fired scheduled alarm must start
 * SyncService and leave another alarm scheduled when background data is allowed, and must start
 * nothing but store refreshAt when it is not. Time and time-zone change broadcasts must each start
 * TimeUpdateService.
 */
package com.belsanor.mobile.tvbox.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.belsanor.mobile.tvbox.Host;
import com.belsanor.mobile.tvbox.service.SyncService;
import com.belsanor.mobile.tvbox.service.TimeUpdateService;
import com.belsanor.mobile.tvbox.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void scheduledAlarmStartsSyncOrReschedulesWithoutBackgroundData() throws Exception {
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		final ShadowApplication host = shadowOf(app);
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Background data is allowed, so this fire is expected to start the sync.
		shadowOf(cm).setBackgroundDataSetting(true);
		SyncService.scheduleUpdate(app, System.currentTimeMillis());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Host.idle();
		assertEquals(SyncService.class.getName(), host.peekNextStartedService().getComponent().getClassName());
		assertNotNull(alarms.peekNextScheduledAlarm());
		// Runs SyncService synchronously, so lastUpdate must be stored by the time it returns.
		Host.runServices();
		assertNotNull(PreferenceUtils.getString(app, "lastUpdate", null));

		shadowOf(cm).setBackgroundDataSetting(false);
		SyncService.scheduleUpdate(app, System.currentTimeMillis());
		// Cleared first, so the check below proves that this fire wrote refreshAt, not the earlier
		// run.
		PreferenceUtils.remove(app, "refreshAt");
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Host.idle();
		assertNull(host.peekNextStartedService());
		assertNotNull(PreferenceUtils.getString(app, "refreshAt", null));
	}

	@Test
	public void timeAndTimeZoneChangesStartTimeUpdateService() throws Exception {
		for (String action : new String[] { Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED }) {
			app.sendBroadcast(new Intent(action));
			Host.idle();
			assertEquals(TimeUpdateService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
			// Drains the started service, so the next action's peek cannot see a leftover one.
			Host.runServices();
		}
	}
}
