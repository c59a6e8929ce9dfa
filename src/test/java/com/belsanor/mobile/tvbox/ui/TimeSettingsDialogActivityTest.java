/*
 * Robolectric test of the time-shift dialog opened from a channel's schedule. It checks that
 * choosing a channel's own offset moves only that channel's stored programmes, and that the
 * schedule's shift info follows that choice. It also checks that favouring the channel leaves
 * programme times untouched, and that choosing the general shift moves them back. Programme times
 * are read through SettingsActivityTest helpers and counted in HOUR units.
 */
package com.belsanor.mobile.tvbox.ui;

import static com.belsanor.mobile.tvbox.ui.SettingsActivityTest.HOUR;
import static com.belsanor.mobile.tvbox.ui.SettingsActivityTest.insertProgramme;
import static com.belsanor.mobile.tvbox.ui.SettingsActivityTest.programmeTimes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.mobile.tvbox.Host;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.domain.TimeZoneOffset;
import com.belsanor.mobile.tvbox.provider.ChannelContract;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimeSettingsDialogActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void localShiftMovesOnlyThatChannelsProgrammes() throws Exception {
		Host.loadBundledChannels();
		// The asserted lists expect each insertProgramme call to leave two programmes an hour
		// apart, here at hours 1000 and 1001 for channel 1.
		insertProgramme(app, 1, 1000 * HOUR);
		insertProgramme(app, 100001, 2000 * HOUR);

		// The own shift and its offset are chosen in one visit from the channel's schedule;
		// choosing the general one undoes it.
		final ActivityController<ChannelScheduleActivity> schedule = Robolectric.buildActivity(
				ChannelScheduleActivity.class, new Intent(Intent.ACTION_VIEW, ChannelContract.buildUri(100001))).setup();
		TimeSettingsDialogActivity dialog = open(schedule.get());
		final TextView local = (TextView) dialog.findViewById(R.id.bottomtext_local);
		assertEquals(app.getString(R.string.timeshift_clear), local.getText().toString());
		dialog.findViewById(R.id.LinearLayout_time_settings_local).performClick();
		dialog.onClickTypeLocalImage(null);
		// Lets queued main-looper work run so that the offset list dialog exists before
		// getLatestDialog reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		final ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		int position = 0;
		// Scans the offered offsets for a shift of 3 instead of relying on a fixed list position.
		while (((TimeZoneOffset) list.getItemAtPosition(position)).getShift() != 3) {
			position++;
		}
		list.performItemClick(null, position, 0);
		assertEquals(new TimeZoneOffset(app, 3).getLabel(), local.getText().toString());
		dialog.findViewById(R.id.button_ok).performClick();
		assertTrue(dialog.isFinishing());
		// Shift 3 moves channel 100001 from hours 2000 and 2001 to 2003 and 2004, while channel 1
		// stays at 1000 and 1001.
		assertEquals(List.of(1000 * HOUR, 1001 * HOUR, 2003 * HOUR, 2004 * HOUR), programmeTimes(app));
		// Pausing and resuming makes the schedule show its shift info again, and that text must
		// match the label picked in the dialog.
		schedule.pause().resume();
		assertEquals(local.getText().toString(), ChannelsActivityTest.text(schedule.get(), R.id.tv_time_shift_info));
		// Favouring writes the whole row, the unchanged shift choice with it: no programme moves.
		ScheduleTest.click(schedule.get().findViewById(R.id.channel_favorite));
		assertEquals(List.of(1000 * HOUR, 1001 * HOUR, 2003 * HOUR, 2004 * HOUR), programmeTimes(app));

		dialog = open(schedule.get());
		dialog.findViewById(R.id.LinearLayout_time_settings_global).performClick();
		dialog.findViewById(R.id.button_ok).performClick();
		// The general choice undoes the own shift, so channel 100001 is back at hours 2000 and
		// 2001.
		assertEquals(List.of(1000 * HOUR, 1001 * HOUR, 2000 * HOUR, 2001 * HOUR), programmeTimes(app));
		schedule.pause().resume();
		ScheduleTest.click(schedule.get().findViewById(R.id.channel_favorite));
		assertEquals(List.of(1000 * HOUR, 1001 * HOUR, 2000 * HOUR, 2001 * HOUR), programmeTimes(app));
	}

	/** Opens the dialog through the schedule's time-shift button. */
	private TimeSettingsDialogActivity open(ChannelScheduleActivity schedule) throws Exception {
		schedule.onClickTimeShift(null);
		// The intent comes from the shadow application's queue of started activities, so each call
		// takes the one the time-shift button has just started.
		return (TimeSettingsDialogActivity) Host.start(shadowOf(app).getNextStartedActivity());
	}
}
