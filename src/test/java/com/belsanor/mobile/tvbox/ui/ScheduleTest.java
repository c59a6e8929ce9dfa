/*
 * Exercises schedule downloads end to end against a local HTTP server that ProgrammServer starts
 * on port 18734 before each test and that is stopped after it. Tests open a channel schedule by
 * its channel URI and run the started services so the download and storage finish. They then read
 * tabs, list rows and, through the count helper, the programme provider. Stopping the server makes
 * loads fail, and restarting it on the same port lets a refresh succeed. Programme XML can also be
 * parsed straight into the provider with ProgrammHandler, bypassing the server.
 */
package com.belsanor.mobile.tvbox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.mobile.tvbox.Host;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.domain.Channel;
import com.belsanor.mobile.tvbox.io.ProgrammHandler;
import com.belsanor.mobile.tvbox.provider.ChannelContract;
import com.belsanor.mobile.tvbox.provider.ProgrammContract;
import com.belsanor.mobile.tvbox.service.LoadService;
import com.belsanor.mobile.tvbox.util.ParserUtils;
import com.belsanor.mobile.tvbox.util.UpgradeHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.ProgrammServer;

/**
 * Schedules downloaded from the programme server stand-in: the later launch, the favourite
 * checkboxes, channel and favourite schedules, programme lists, detail and search.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	/**
	 * The number of days the server's programmes span; each schedule shows one tab per day.
	 */
	private static final int DAYS = ProgrammServer.DAYS;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		Host.loadBundledChannels();
		// A fresh server for each test, so a test that stops it does not affect the next one.
		server = ProgrammServer.start(18734, Paths.get("stubs/programms.txt"));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void channelScheduleDownloadsOnceShowsATabADayAndItsCheckboxFavours() throws Exception {
		final ChannelScheduleActivity schedule = openSchedule(1);
		// The loading view shows until the services run.
		assertEquals(View.VISIBLE, schedule.findViewById(R.id.loading).getVisibility());
		Host.runServices();
		assertEquals(View.GONE, schedule.findViewById(R.id.loading).getVisibility());
		assertEquals("Pervy Kanal", text(schedule, R.id.channel_title));
		assertEquals(DAYS, schedule.getTabWidget().getTabCount());
		assertTrue(schedule.getCurrentActivity() instanceof ProgrammsActivity);
		// Seven programmes per day are stored for channel 1.
		assertEquals(7 * DAYS, count(1));

		final CheckBox favorite = (CheckBox) schedule.findViewById(R.id.channel_favorite);
		assertFalse(favorite.isChecked());
		click(favorite);
		assertTrue(favorite.isChecked());
		assertTrue(Channel.load(resolver, 1).favorite);
		// Favouring the channel also shows the time-shift bar.
		assertEquals(View.VISIBLE, schedule.findViewById(R.id.timeShiftBar).getVisibility());

		// Stored programmes cover now: a second open asks the (stopped) server nothing.
		server.stop(0);
		openSchedule(1);
		Host.runServices();
		// No toast means the reopened schedule raised no sync error.
		assertNull(ShadowToast.getLatestToast());
		assertEquals(7 * DAYS, count(1));
	}

	@Test
	public void serverErrorKeepsStoredProgrammesAndReloadReplacesThem() throws Exception {
		server.stop(0);
		// A single programme from a week ago leaves today uncovered, so opening the schedule tries
		// a load, which fails because the server is stopped.
		final long weekAgo = System.currentTimeMillis() - 7 * DateUtils.DAY_IN_MILLIS;
		final ContentValues old = new ContentValues();
		old.put("channel_id", 1);
		old.put("_display_name", "Old Film");
		old.put("start_time", weekAgo);
		old.put("stop_time", weekAgo + DateUtils.HOUR_IN_MILLIS);
		resolver.insert(ProgrammContract.CONTENT_URI, old);

		final ChannelScheduleActivity schedule = openSchedule(1);
		Host.runServices();
		assertEquals(app.getString(R.string.toast_sync_error), ShadowToast.getTextOfLatestToast());
		// The failed load leaves the one stored programme in place.
		assertEquals(1, count(1));

		server = ProgrammServer.start(18734, Paths.get("stubs/programms.txt"));
		menu(schedule, R.id.menu_refresh);
		Host.runServices();
		// The count is 7 * DAYS rather than 7 * DAYS + 1, because the reload replaced the old
		// programme instead of adding to it.
		assertEquals(7 * DAYS, count(1));
		assertEquals(DAYS, schedule.getTabWidget().getTabCount());
	}

	@Test
	public void aTurnWhileLoadingLoadsAgainAndAnUnknownChannelOpensEmpty() throws Exception {
		final ActivityController<ChannelScheduleActivity> schedule = Robolectric.buildActivity(
				ChannelScheduleActivity.class, new Intent(Intent.ACTION_VIEW, ChannelContract.buildUri(1))).setup();
		// Recreating simulates a configuration change while the first load is still queued.
		schedule.recreate();
		// The old screen stopped its load before it ran: Android drops it.
		assertEquals(LoadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Removes one recorded service start from the shadow's queue; the checks after it only
		// read the new screen.
		shadowOf(app).getNextStartedService();
		Host.runServices();
		assertEquals(View.GONE, schedule.get().findViewById(R.id.loading).getVisibility());
		assertEquals(DAYS, schedule.get().getTabWidget().getTabCount());

		// Id 999 is expected to match no channel, so the empty view shows.
		final ChannelScheduleActivity unknown = openSchedule(999);
		Host.runServices();
		assertEquals(View.VISIBLE, unknown.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void programmeRowsOpenTheDetailWithSearchButtonsAndCheckbox() throws Exception {
		// Channel 100009 is Sport Plus; its current tab holds six rows.
		final ChannelScheduleActivity schedule = openSchedule(100009);
		Host.runServices();
		// The last day's last programme ends at midnight: no tab for the day after.
		assertEquals(DAYS, schedule.getTabWidget().getTabCount());
		final ListView list = ((ProgrammsActivity) schedule.getCurrentActivity()).getListView();
		assertEquals(6, list.getAdapter().getCount());
		final View first = list.getAdapter().getView(0, null, list);
		assertEquals("Night Sport", text(first, R.id.programme_title));
		assertEquals("Repeats of the day's games.", text(first, R.id.programme_description));
		assertFalse(text(first, R.id.programme_time).isEmpty());
		// A channel's own schedule hides the channel icon on each row.
		assertEquals(View.GONE, first.findViewById(R.id.channel_icon).getVisibility());

		// Today's programmes run back to back: exactly one plays now and shows its progress.
		int playing = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getView(i, null, list).findViewById(R.id.programme_progress)
					.getVisibility() == View.VISIBLE) {
				// Fails if a second row shows progress.
				assertEquals(-1, playing);
				playing = i;
			}
		}
		final String title = text(list.getAdapter().getView(playing, null, list), R.id.programme_title);
		// The row is clicked with no view, only by position and adapter id.
		list.performItemClick(null, playing, list.getAdapter().getItemId(playing));
		final Activity detail = Host.follow(schedule.getCurrentActivity());
		assertTrue(detail instanceof ProgrammDetailActivity);
		assertEquals("Sport Plus", text(detail, R.id.channel_title));
		assertEquals("Russia, Sport", text(detail, R.id.channel_categories));
		assertEquals(title, text(detail, R.id.programme_title));

		click(button(detail, "Videos"));
		// The video search link carries the programme title as its q parameter.
		assertEquals(title, shadowOf(app).getNextStartedActivity().getData().getQueryParameter("q"));
		click(button(detail, "Films"));
		// The films button opens a page on the IMDb host.
		assertEquals("www.imdb.com", shadowOf(app).getNextStartedActivity().getData().getHost());

		click((CheckBox) detail.findViewById(R.id.channel_favorite));
		assertTrue(((CheckBox) detail.findViewById(R.id.channel_favorite)).isChecked());
		assertTrue(Channel.load(resolver, 100009).favorite);
	}

	@Test
	public void searchFromTheScheduleMenuFindsTitleWordsOfProgrammesNotEnded() throws Exception {
		final long now = System.currentTimeMillis();
		final long hour = DateUtils.HOUR_IN_MILLIS;
		// A channel with no bundled icon shows the default one, also in a row used before.
		final ContentValues city = new ContentValues();
		city.put("_id", 7);
		city.put("_display_name", "City TV");
		resolver.insert(ChannelContract.CONTENT_URI, city);
		// The first programme matches but ended two hours ago, and Tennis does not match. The
		// search therefore finds two: the live football programme on 100009 and the review on
		// channel 7.
		final String xml = "<tv>" + programme(100009, "Evening football match", now - 3 * hour, now - 2 * hour)
				+ programme(100009, "Football matches live", now - hour, now + hour)
				+ programme(7, "Match review", now + hour, now + 2 * hour)
				+ programme(100009, "Tennis", now + hour, now + 2 * hour) + "</tv>";
		// Parses straight into the provider. Each programme keeps its own channel, as the channel
		// 7 row with the default icon shows.
		new ProgrammHandler(100009).parseAndApply(ParserUtils.newPullParser(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), resolver);

		// The schedule's menu search goes to its default searchable activity.
		final String searchable = app.getPackageManager().getActivityInfo(
				new ComponentName(app, ChannelScheduleActivity.class), PackageManager.GET_META_DATA)
				.metaData.getString("android.app.default_searchable");
		final Activity search = Host.start(new Intent(Intent.ACTION_SEARCH)
				.setComponent(new ComponentName(app, searchable)).putExtra(SearchManager.QUERY, "Match"));
		assertTrue(search instanceof ProgrammsActivity);
		assertEquals("Search: Match", text(search, R.id.title_query));
		final ListView list = ((ProgrammsActivity) search).getListView();
		assertEquals(2, list.getAdapter().getCount());
		final View row = list.getAdapter().getView(0, null, list);
		assertEquals("Football matches live", text(row, R.id.programme_title));
		assertEquals(R.drawable.i100009, icon(row));
		// The first row is passed back as the convert view, so the icon read from it next is the
		// one set for the second programme.
		assertEquals("Match review", text(list.getAdapter().getView(1, row, list), R.id.programme_title));
		assertEquals(R.drawable.defaultchannel, icon(row));
	}

	@Test
	public void laterLaunchOpensTheFavouriteScheduleWhoseRefreshSyncsFavourites() throws Exception {
		final Channel channel = Channel.load(resolver, 100001);
		// Makes channel 100001 a favourite and marks the upgrade as done, so the launch goes
		// straight to the favourite schedule.
		channel.favorite = true;
		resolver.update(channel.buildUri(), channel.toContentValues(), null, null);
		UpgradeHelper.setUpgraded(app);

		final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Activity favorites = Host.follow(Host.start(launcher));
		assertTrue(favorites instanceof FavoriteScheduleActivity);
		// No programmes yet, online with a favourite: the not-connected view instead of tabs.
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.notconnect).getVisibility());
		assertEquals(View.GONE, ((TabActivity) favorites).getTabHost().getVisibility());

		menu(favorites, R.id.menu_refresh);
		Host.runServices();
		// The refresh loads programmes for favourite channels only: six a day for 100001 and none
		// for channel 1.
		assertEquals(6 * DAYS, count(100001));
		assertEquals(0, count(1));
		assertEquals(DAYS, ((TabActivity) favorites).getTabWidget().getTabCount());
		final ListView list = ((ProgrammsActivity) ((TabActivity) favorites).getCurrentActivity()).getListView();
		// Night Cinema is the first programme on the tab that is shown.
		assertEquals("Night Cinema", text(list.getAdapter().getView(0, null, list), R.id.programme_title));
	}

	private ChannelScheduleActivity openSchedule(long channelId) throws Exception {
		// Builds the channel URI by appending the id to ChannelContract.CONTENT_URI.
		return (ChannelScheduleActivity) Host.start(
				new Intent(Intent.ACTION_VIEW, ChannelContract.CONTENT_URI.buildUpon()
						.appendPath(String.valueOf(channelId)).build()));
	}

	private int count(long channelId) {
		final Cursor cursor = resolver.query(ProgrammContract.buildChannelUri(channelId), null, null, null, null);
		// The cursor is closed even when getCount throws.
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	private static String programme(long channel, String title, long start, long stop) {
		// Times are written in the default time zone with its offset appended, as 14 digits of
		// date and time, a space and an offset such as +0000, so the parser can place them
		// exactly. Every programme gets the description Sport.
		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
		return "<programme><channel>" + channel + "</channel><title>" + title + "</title><start>"
				+ format.format(new Date(start)) + "</start><stop>" + format.format(new Date(stop))
				+ "</stop><desc>Sport</desc></programme>";
	}

	private static void menu(Activity activity, int itemId) {
		// Calls the activity's menu callbacks directly on a RoboMenu instead of opening the
		// options panel. The item must exist in the menu the activity creates, or findItem returns
		// null.
		final Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	/** Clicks the view and waits for a checkbox's AsyncTask, which disables it while it runs. */
	static void click(View view) throws InterruptedException {
		view.performClick();
		Host.waitFor(view::isEnabled);
	}

	private static View button(Activity activity, String word) {
		// Unlike ChannelsActivityTest.click, takes the first view whose text contains the word,
		// ignoring case, whether or not it is a Button; get(0) throws when nothing matches.
		final ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static String text(Activity activity, int id) {
		return ChannelsActivityTest.text(activity, id);
	}

	private static int icon(View row) {
		// The resource id that the ImageView's drawable was created from, read through its shadow.
		return shadowOf(((ImageView) row.findViewById(R.id.channel_icon)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
