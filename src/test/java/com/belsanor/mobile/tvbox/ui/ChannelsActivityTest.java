/*
 * Tests the channel list screens under Robolectric: the full and favourite lists with an icon,
 * categories and a star on each row, the letter overlay while scrolling, the long-press favourite
 * toggle, and channel search through the searchable declared in the manifest. Each test starts
 * from the bundled channels loaded before it. The static helpers row, text, names and click read
 * and drive screens as a user sees them, and the other UI tests reuse them.
 */
package com.belsanor.mobile.tvbox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.mobile.tvbox.Host;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.domain.Channel;
import com.belsanor.mobile.tvbox.provider.ChannelContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChannelsActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loadBundledChannels() throws Exception {
		Host.loadBundledChannels();
	}

	@Test
	public void channelListsShowIconCategoriesStarLetterAndOpenTheSchedule() throws Exception {
		// Marks channel 100008 as a favourite directly through the provider before any screen
		// opens, so the star and the favourite list below both reflect it.
		final ContentValues favorite = new ContentValues();
		favorite.put("is_favorite", 1);
		app.getContentResolver().update(ChannelContract.buildUri(100008), favorite, null, null);

		final ListActivity all = (ListActivity) Host.start(new Intent(Intent.ACTION_VIEW, ChannelContract.CONTENT_URI));
		assertEquals("All channels", text(all, R.id.category_title));
		// Rows come sorted by name, so Das Erste, the favourite, is row 1 and Inter is row 2.
		assertEquals(List.of("Belarus 1", "Das Erste", "Inter", "Kino Klub", "Pervy Kanal", "Sport Plus"), names(all));
		final View erste = row(all, 1);
		// The icon is checked by the drawable resource it was created from, whose name carries the
		// channel id.
		assertEquals(R.drawable.i100008, shadowOf(((ImageView) erste.findViewById(R.id.channel_icon)).getDrawable()).getCreatedFromResId());
		assertEquals("Germany, News", ((TextView) erste.findViewById(R.id.channel_categories)).getText().toString());
		assertEquals(View.VISIBLE, erste.findViewById(R.id.channel_starred).getVisibility());
		assertEquals(View.GONE, row(all, 2).findViewById(R.id.channel_starred).getVisibility());

		// Scrolling to "Kino Klub" pops up its first letter in the overlay window.
		((ChannelsActivity) all).onScroll(all.getListView(), 3, 2, 6);
		// onScroll was given first visible row 3, two rows visible and six in all. Row 3 is Kino
		// Klub, and the overlay showing K is taken as the first TextView among the views held by
		// the shadow window manager.
		final ShadowWindowManagerImpl windows = Shadow.extract(all.getSystemService(Activity.WINDOW_SERVICE));
		final TextView letter = (TextView) windows.getViews().stream().filter(v -> v instanceof TextView).findFirst().get();
		assertEquals("K", letter.getText().toString());
		assertEquals(View.VISIBLE, letter.getVisibility());

		// A tap opens the channel's schedule.
		all.getListView().performItemClick(erste, 1, all.getListView().getItemIdAtPosition(1));
		final Intent schedule = shadowOf(app).getNextStartedActivity();
		assertEquals(ChannelContract.buildUri(100008), schedule.getData());
		// The started intent carries only the channel URI; resolve adds its MIME type so that the
		// manifest filter can match it.
		assertEquals(ChannelScheduleActivity.class.getName(), resolve(schedule));

		// Only the channel marked above is listed under the favourite URI.
		final ListActivity favorites = (ListActivity) Host.start(new Intent(Intent.ACTION_VIEW, ChannelContract.buildFavoriteUri()));
		assertEquals(List.of("Das Erste"), names(favorites));
	}

	@Test
	public void longPressMenuFlipsFavouriteAndTheListShowsTheStar() throws Exception {
		final ListActivity all = (ListActivity) Host.start(new Intent(Intent.ACTION_VIEW, ChannelContract.CONTENT_URI));
		// Row 2 is Inter, channel 100002, which is not yet a favourite, so its menu offers only
		// adding.
		assertEquals(List.of("Add to favourites"), longPress(all, 2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Lets the update and the list refresh finish before the provider and the row are checked.
		Host.idle();

		assertTrue(Channel.load(app.getContentResolver(), 100002).favorite);
		assertEquals(View.VISIBLE, row(all, 2).findViewById(R.id.channel_starred).getVisibility());
		assertEquals(List.of("Remove from favourites"), longPress(all, 2));
	}

	@Test
	public void searchFromTheMenuListsChannelsWhoseNameMatches() throws Exception {
		// The search dialog sends the query to the default searchable, which must take SEARCH.
		final PackageManager pm = app.getPackageManager();
		// Reads the default searchable activity named in the application's metadata.
		final String target = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString("android.app.default_searchable");
		assertEquals(R.xml.searchable_channels, pm.getActivityInfo(new ComponentName(app, target),
				PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));
		// The same activity must also be found for a SEARCH intent limited to this package.
		assertTrue(pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), 0)
				.stream().anyMatch(r -> r.activityInfo.name.equals(target)));

		// setup runs the activity through create, start and resume; idling afterwards lets the
		// query finish.
		final ActivityController<ChannelsActivity> search = Robolectric
				.buildActivity(ChannelsActivity.class, search(target, "Klub")).setup();
		Host.idle();
		assertEquals("Search: Klub", text(search.get(), R.id.title_query));
		assertEquals(List.of("Kino Klub"), names(search.get()));

		// A new search arrives at the same activity (singleTop); nothing matches.
		search.newIntent(search(target, "nothing"));
		// Idles so the search from the new intent finishes before its empty result is checked.
		Host.idle();
		assertEquals(List.of(), names(search.get()));
		assertEquals(View.VISIBLE, search.get().findViewById(android.R.id.empty).getVisibility());
	}

	private Intent search(String target, String query) {
		// Builds an explicit intent to the searchable activity, carrying the query as
		// SearchManager.QUERY.
		return new Intent(Intent.ACTION_SEARCH).setClassName(app, target).putExtra(SearchManager.QUERY, query);
	}

	/** Long-presses a row and returns the words of the context menu that shows. */
	private static List<String> longPress(ListActivity activity, int position) {
		assertTrue(row(activity, position).performLongClick());
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		final List<String> result = new ArrayList<String>();
		// The dialog's items are the MenuItem objects of the context menu, so their titles are the
		// words shown.
		for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
			result.add(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString());
		}
		return result;
	}

	private static String resolve(Intent intent) {
		final Application app = RuntimeEnvironment.getApplication();
		// Changes the given intent by adding the provider's MIME type for its URI, since an
		// activity filtered on a type resolves only when the intent carries one.
		intent.setDataAndType(intent.getData(), app.getContentResolver().getType(intent.getData()));
		return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	static View row(ListActivity activity, int position) {
		final ListView list = activity.getListView();
		// getChildAt counts only laid-out rows, so the adapter position is made relative to the
		// first visible row; a row that is off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static List<String> names(ListActivity activity) {
		final ListView list = activity.getListView();
		final List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row from the adapter with no recycled view, so every row is counted,
			// whether or not it is laid out on screen.
			final View row = list.getAdapter().getView(i, null, list);
			result.add(((TextView) row.findViewById(R.id.channel_title)).getText().toString());
		}
		return result;
	}

	/** Clicks the button that shows the word, as a user would. */
	static void click(Activity activity, String word) {
		final ArrayList<View> found = new ArrayList<View>();
		// The search finds any view whose text contains the word, ignoring case. Only a Button
		// whose whole text equals the word is clicked, the first such button wins, and the test
		// fails when none is found.
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button && word.contentEquals(((Button) view).getText())) {
				view.performClick();
				return;
			}
		}
		fail("no button " + word);
	}
}
