/*
 * Tests the preference screens under Robolectric with background data turned on. Auto refresh
 * schedules and cancels a daily alarm for UpdateReceiver and shows when it will run, interval
 * lists show their summaries and a twelve-hour warning, the general time shift moves stored
 * programmes, and About shows the version. Preferences are found by their resource keys, and list
 * entries are picked through their dialogs, idling the main looper around each tap.
 */
package com.belsanor.mobile.tvbox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.belsanor.mobile.tvbox.Host;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.app.UpdateReceiver;
import com.belsanor.mobile.tvbox.domain.TimeZoneOffset;
import com.belsanor.mobile.tvbox.provider.ProgrammContract;
import com.belsanor.mobile.tvbox.util.PreferenceUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Milliseconds in an hour, 3600 * 1000; the programme times below are whole multiples of it.
	 */
	static final long HOUR = 3600000L;

	private final Application app = RuntimeEnvironment.getApplication();

	private SettingsActivity settings() throws Exception {
		return (SettingsActivity) Host.start(new Intent(app, SettingsActivity.class));
	}

	private static Preference pref(PreferenceActivity activity, int keyId) {
		return activity.findPreference(activity.getString(keyId));
	}

	/** Taps a list preference and picks the entry with the given value in its dialog. */
	private static void choose(PreferenceActivity activity, ListPreference lp, String value) {
		// Opens the list's dialog, as a tap on the preference would.
		lp.performClick(activity.getPreferenceScreen());
		// The dialog's window attaches at its first frame; only then does the list's click close it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((AlertDialog) lp.getDialog()).getListView().performItemClick(null, lp.findIndexOfValue(value), 0);
		// Idles again so the change, and any dialog it opens, is processed before the caller
		// checks them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Before
	public void backgroundDataOn() {
		// The auto-refresh test expects its preference to be enabled, which holds with this
		// setting on.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
	}

	@Test
	public void autoRefreshSchedulesAlarmForUpdateReceiverAndOffCancelsIt() throws Exception {
		SettingsActivity settings = settings();
		final CheckBoxPreference auto = (CheckBoxPreference) pref(settings, R.string.pref_key_auto_refresh);
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(auto.isChecked() && auto.isEnabled());

		// Auto refresh is on by default, so the first tap turns it off and no alarm remains.
		auto.performClick(settings.getPreferenceScreen());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		auto.performClick(settings.getPreferenceScreen());
		assertTrue(auto.isChecked());
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm's PendingIntent targets UpdateReceiver.
		assertEquals(UpdateReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		final long delay = alarm.triggerAtTime - System.currentTimeMillis();
		// The alarm lies one day ahead: 86,400,000 ms is 24 hours, and the ten-second margin below
		// it covers the time since scheduling.
		assertTrue(delay > 86390000L && delay <= 86400000L);
		final String refreshAt = PreferenceUtils.getString(app, "refreshAt", null);
		// The status summary embeds the stored refreshAt text.
		assertEquals(settings.getString(R.string.refresh_status3, refreshAt), settings.findPreference("pref_key_refresh_status").getSummary());

		auto.performClick(settings.getPreferenceScreen());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// Turning auto refresh off also clears the stored refreshAt.
		assertNull(PreferenceUtils.getString(app, "refreshAt", null));
	}

	@Test
	public void refreshIntervalsShowTheirSummaryAndTwelveHoursWarns() throws Exception {
		SettingsActivity settings = settings();
		final ListPreference interval = (ListPreference) pref(settings, R.string.pref_key_refresh_interval);
		assertEquals(settings.getString(R.string.refresh_interval_daily), interval.getSummary());

		// 604800 seconds is seven days, shown as weekly. The latest dialog is then the closed list
		// dialog, so no warning appeared.
		choose(settings, interval, "604800");
		assertEquals(settings.getString(R.string.refresh_interval_weekly), interval.getSummary());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// 43200 seconds is twelve hours, which opens a warning dialog as the latest one.
		choose(settings, interval, "43200");
		assertEquals(settings.getString(R.string.refresh_interval_twelfth_hours), interval.getSummary());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(settings.getString(R.string.warning_refreshinterval_body),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The value is stored as a string.
		assertEquals("43200", PreferenceUtils.getString(app, R.string.pref_key_refresh_interval, null));

		ListPreference widget = (ListPreference) pref(settings, R.string.pref_key_widget_refresh_interval);
		// The widget interval stays disabled while widget auto refresh is off.
		assertFalse(widget.isEnabled());
		// Reopened with widget auto refresh on, the interval can be chosen.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_key_widget_auto_refresh), true).commit();
		// The preference was committed at once, so the reopened screen reads widget auto refresh
		// as on.
		settings = settings();
		widget = (ListPreference) pref(settings, R.string.pref_key_widget_refresh_interval);
		assertEquals(settings.getString(R.string.refresh_interval_five_sec), widget.getSummary());
		// Choosing 8000 moves the summary from five seconds to eight.
		choose(settings, widget, "8000");
		assertEquals(settings.getString(R.string.refresh_interval_eight_sec), widget.getSummary());
	}

	@Test
	public void generalTimeShiftMovesEveryChannelsProgrammes() throws Exception {
		Host.loadBundledChannels();
		// One hour-long programme each for channel 1 and channel 100001, starting at 1000 and 2000
		// hours.
		insertProgramme(app, 1, 1000 * HOUR);
		insertProgramme(app, 100001, 2000 * HOUR);
		SettingsActivity settings = settings();
		final ListPreference shift = (ListPreference) pref(settings, R.string.pref_key_timeshift_general);
		assertEquals(settings.getString(R.string.timeshift_clear), shift.getSummary());

		choose(settings, shift, "2");
		final String label = new TimeZoneOffset(app, 2).getLabel();
		// The summary may update later, so the test waits for it before the stored times are read.
		Host.waitFor(() -> label.equals(shift.getSummary()));
		assertEquals(label, shift.getSummary());
		assertEquals("2", PreferenceUtils.getString(app, R.string.pref_key_timeshift_general, null));
		// Every start and stop has moved by two hours: 1000 h to 1002 h and 1001 h to 1003 h, and
		// likewise for channel 100001.
		assertEquals(List.of(1002 * HOUR, 1003 * HOUR, 2002 * HOUR, 2003 * HOUR), programmeTimes(app));
	}

	@Test
	public void aboutShowsTheInstalledVersion() throws Exception {
		final PreferenceActivity about = (PreferenceActivity) Host.start(new Intent(app, AboutActivity.class));
		assertEquals("1.0", about.findPreference("about_version").getSummary());
	}

	/** An hour-long programme of the channel starting at the given time. */
	static void insertProgramme(Context context, long channelId, long start) {
		// Inserts directly through the programme provider, with the stop one HOUR after the start.
		final ContentValues values = new ContentValues();
		values.put("channel_id", channelId);
		values.put("_display_name", "News " + channelId);
		values.put("start_time", start);
		values.put("stop_time", start + HOUR);
		context.getContentResolver().insert(ProgrammContract.CONTENT_URI, values);
	}

	/** Start and stop times of all stored programmes, by channel. */
	static List<Long> programmeTimes(Context context) {
		final List<Long> result = new ArrayList<Long>();
		// Asks for the prefixed programme columns, ordered by channel and then by start, and
		// flattens each row into its start and then its stop; two programmes give four values.
		final Cursor cursor = context.getContentResolver().query(ProgrammContract.CONTENT_URI,
				new String[] { "programm_start_time", "programm_stop_time" }, null, null, "programm.channel_id, programm.start_time");
		while (cursor.moveToNext()) {
			result.add(cursor.getLong(0));
			result.add(cursor.getLong(1));
		}
		cursor.close();
		return result;
	}
}
