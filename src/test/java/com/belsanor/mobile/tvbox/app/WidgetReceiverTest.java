/*
 * Robolectric tests for the home-screen widget. Each test loads the bundled channels, inserts
 * programmes timed in minutes around now, marks favourite channels and binds widget ids to
 * WidgetReceiver. It then sends broadcasts and reads the rendered views back through the shadow
 * AppWidgetManager. The tests check that only a favourite's programme playing now is shown, that
 * left and right taps step and wrap per widget, that auto refresh steps on a timer thread and
 * stops redrawing once the screen is off, and that screen-off, user-present and time broadcasts
 * pause, resume and reload the widget.
 */
package com.belsanor.mobile.tvbox.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.belsanor.mobile.tvbox.Host;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.appwidjet.WidgetManager;
import com.belsanor.mobile.tvbox.domain.Channel;
import com.belsanor.mobile.tvbox.provider.ChannelContract;
import com.belsanor.mobile.tvbox.provider.ProgrammContract;
import com.belsanor.mobile.tvbox.ui.LaunchActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WidgetReceiverTest {

	/**
	 * Converts minutes to milliseconds for programme(); for example, -30 puts a start 1800000 ms
	 * before now.
	 */
	private static final long MIN = 60000L;

	private Application app;

	@Before
	public void loadChannels() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// favourite() loads channels by id, so the bundled channel list must be in the provider
		// before each test.
		Host.loadBundledChannels();
	}

	@Test
	public void appWidgetUpdateRendersPlayingFavouriteAndTapOpensLaunch() throws Exception {
		// Only channel 100001 becomes a favourite, and on it only Noon news (30 minutes ago to 30
		// minutes ahead) is playing; Late film starts in 30 minutes.
		programme(100001, "Noon news", -30, 30);
		programme(100001, "Late film", 30, 90);
		programme(100002, "Not a favourite", -10, 10);
		favourite(100001);
		bind(5);

		// The framework's own update action, naming widget 5; the other tests use WidgetManager's
		// action instead.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 5 }));
		Host.idle();
		assertEquals("Noon news", text(5, R.id.programme_title));
		assertEquals("Noon news description", text(5, R.id.programme_description));
		assertEquals(View.GONE, view(5).findViewById(R.id.programme_unavailable).getVisibility());

		// Robolectric only records the activity this click starts, so the test reads it from the
		// shadow application.
		view(5).findViewById(R.id.programme).performClick();
		assertEquals(LaunchActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leftAndRightStepWrapAndKeepEachWidgetsPosition() throws Exception {
		// All three are playing now, and the steps below go A, B, C, which matches both insertion
		// order and start order.
		programme(100001, "A", -30, 30);
		programme(100002, "B", -20, 30);
		programme(100001, "C", -10, 30);
		favourite(100001);
		favourite(100002);
		bind(7);
		bind(8);
		app.sendBroadcast(new Intent(WidgetManager.ACTION_WIDGET_UPDATE));
		Host.idle();
		assertEquals("A", text(8, R.id.programme_title));

		// Left steps back (wrapping from the first to the last), right steps on; each widget
		// continues from its own stored position.
		click(7, R.id.btn_widget_program_right);
		assertEquals("B", text(7, R.id.programme_title));
		assertEquals("A", text(8, R.id.programme_title));
		// Widget 8 is still on A, so stepping left wraps from the first programme to the last, C.
		click(8, R.id.btn_widget_program_left);
		assertEquals("C", text(8, R.id.programme_title));
		// Widget 7 moved to B on its own, so left brings it back to A.
		click(7, R.id.btn_widget_program_left);
		assertEquals("A", text(7, R.id.programme_title));

		// The list shrinks under widget 8's stored third position, then empties, then grows: each
		// tap stays within the list.
		favourite(100001);
		// The favourite toggle above leaves only B, while widget 8 still stores the third
		// position; the left tap must land on B anyway.
		click(8, R.id.btn_widget_program_left);
		assertEquals("B", text(8, R.id.programme_title));
		// Unmarking 100002 as well empties the list, and the following tap on widget 7 must not
		// fail.
		favourite(100002);
		click(7, R.id.btn_widget_program_left);
		// Re-marking 100001 brings A and C back, and widget 7's left tap lands on C.
		favourite(100001);
		click(7, R.id.btn_widget_program_left);
		assertEquals("C", text(7, R.id.programme_title));
	}

	@Test
	public void noPlayingFavouriteShowsUnavailable() throws Exception {
		// On the favourite channel one programme has ended and one has not yet begun, while the
		// playing one belongs to a non-favourite channel.
		programme(100001, "Ended", -60, -10);
		programme(100001, "Coming", 10, 60);
		programme(100002, "Playing elsewhere", -10, 10);
		favourite(100001);
		bind(3);

		app.sendBroadcast(new Intent(WidgetManager.ACTION_WIDGET_UPDATE));
		Host.idle();
		assertEquals(View.VISIBLE, view(3).findViewById(R.id.programme_unavailable).getVisibility());
		assertEquals(View.GONE, view(3).findViewById(R.id.programme).getVisibility());
	}

	@Test
	public void autoRefreshStepsAfterRedrawAndScreenOffStopsRedraws() throws Exception {
		programme(100001, "First", -30, 30);
		programme(100001, "Second", -20, 30);
		favourite(100001);
		bind(4);
		// Writes auto refresh on and an interval of "300" straight into the default preferences
		// under the resource keys WidgetManager reads.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_key_widget_auto_refresh), true)
				.putString(app.getString(R.string.pref_key_widget_refresh_interval), "300").commit();

		app.sendBroadcast(new Intent(WidgetManager.ACTION_WIDGET_UPDATE));
		Host.idle();
		assertEquals("First", text(4, R.id.programme_title));
		// A time change redraws again; its step replaces the one waiting, so one cycle runs.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		Host.idle();

		// The redraw scheduled the next step on the timer thread, which asks for a redraw. A
		// second cycle's step would follow it within the interval.
		final int sent = redraws();
		await(() -> redraws() > sent);
		Thread.sleep(600);
		// The screen goes off right behind that redraw, before the step it schedules runs.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertEquals("Second", text(4, R.id.programme_title));

		// The next step still runs, but its redraw request is dropped.
		await(() -> ShadowLog.getLogsForTag("tvbox").stream()
				.anyMatch(log -> log.msg.startsWith("Redraw request ignored")));
		Host.idle();
		// The timer's step is the only redraw sent since the count was taken, and the ignored
		// request added none.
		assertEquals(sent + 1, redraws());
		assertEquals("Second", text(4, R.id.programme_title));
	}

	@Test
	public void screenOffPausesRedrawsUserPresentResumesTimeChangesReload() throws Exception {
		programme(100001, "First", -30, 30);
		favourite(100001);
		bind(6);
		app.sendBroadcast(new Intent(WidgetManager.ACTION_WIDGET_UPDATE));
		Host.idle();
		assertEquals("First", text(6, R.id.programme_title));

		// A programme stored behind the model's back shows only after a reload.
		programme(100001, "Earlier", -40, 20);
		// Earlier was inserted directly with no favourite flip, so nothing has told the widget;
		// with the screen off, even the time change below leaves it on First.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		Host.idle();
		assertEquals("First", text(6, R.id.programme_title));

		// User present resumes and reloads, which shows Earlier, the playing favourite that
		// started first.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Host.idle();
		assertEquals("Earlier", text(6, R.id.programme_title));

		programme(100001, "Earliest", -50, 10);
		// With the screen on again, a time-zone change alone reloads and picks up Earliest.
		app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		Host.idle();
		assertEquals("Earliest", text(6, R.id.programme_title));
	}

	/**
	 * Inserts a programme on channelId running from startMin to stopMin minutes relative to now,
	 * with the title plus " description" as its description, which the first test checks.
	 */
	private void programme(long channelId, String title, int startMin, int stopMin) {
		final long now = System.currentTimeMillis();
		final ContentValues values = new ContentValues();
		values.put(ProgrammContract.Columns.CHANNEL_ID, channelId);
		values.put(ProgrammContract.Columns.DISPLAY_NAME, title);
		values.put(ProgrammContract.Columns.START_TIME, now + startMin * MIN);
		values.put(ProgrammContract.Columns.STOP_TIME, now + stopMin * MIN);
		values.put(ProgrammContract.Columns.DESCRIPTION, title + " description");
		app.getContentResolver().insert(ProgrammContract.CONTENT_URI, values);
	}

	/** Flipping a channel's favourite mark reloads the widget model through the provider. */
	private void favourite(long channelId) {
		final Channel channel = Channel.load(app.getContentResolver(), channelId);
		// Toggles the mark, so a second call for the same channel unmarks it; the stepping test
		// relies on this to shrink and regrow the list.
		channel.favorite = !channel.favorite;
		app.getContentResolver().update(ChannelContract.buildUri(channelId),
				channel.toContentValues(), null, null);
		// Delivers what the update posts to the main thread before the caller goes on.
		Host.idle();
	}

	private void bind(int appWidgetId) {
		// Binds the id to WidgetReceiver in the shadow manager, so updates for that id are
		// recorded and getViewFor can return the rendered view.
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(appWidgetId,
				new ComponentName(app, WidgetReceiver.class));
	}

	private View view(int appWidgetId) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(appWidgetId);
	}

	private String text(int appWidgetId, int id) {
		return ((TextView) view(appWidgetId).findViewById(id)).getText().toString();
	}

	private void click(int appWidgetId, int id) {
		view(appWidgetId).findViewById(id).performClick();
		// Runs the work the click posts, so the next text() call reads the redrawn view.
		Host.idle();
	}

	private int redraws() {
		int count = 0;
		// Counts every matching broadcast the shadow application has recorded since the test
		// began.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (WidgetManager.ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}

	/** WidgetManager's timer runs on a real thread: wait for it, but not forever. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls 250 times at 20 ms, about five seconds; the final assertTrue fails the test if the
		// condition never held.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
