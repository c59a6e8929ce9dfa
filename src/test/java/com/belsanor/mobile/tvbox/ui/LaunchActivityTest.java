/*
 * Follows the launcher intent through a first run and a later run. The first launch shows the init
 * screen, runs the queued services, shows the upgrade notice and, once the notice is accepted,
 * finishes and opens the categories. A second launch skips the notice and also ends on the
 * categories.
 */
package com.belsanor.mobile.tvbox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.mobile.tvbox.Host;
import com.belsanor.mobile.tvbox.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	/**
	 * Uses the package's launch intent, so the activity under test is whichever one the manifest
	 * marks as launcher.
	 */
	private static Activity launch() throws Exception {
		final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Host.start(launcher);
	}

	@Test
	public void firstLaunchLoadsChannelsShowsUpgradeOnceAndEndsOnCategories() throws Exception {
		Activity launch = launch();
		assertEquals(View.VISIBLE, launch.findViewById(R.id.screen_init).getVisibility());

		// Runs the started services; after them the upgrade notice replaces the init screen.
		Host.runServices();
		assertEquals(View.VISIBLE, launch.findViewById(R.id.screen_upgrade).getVisibility());
		assertEquals(View.GONE, launch.findViewById(R.id.screen_init).getVisibility());

		((LaunchActivity) launch).onUpgradeAcceptClick(null);
		final Activity categories = Host.follow(launch);
		assertTrue(categories instanceof CategoriesActivity);
		assertTrue(launch.isFinishing());
		// The three categories of the bundled channels, in alphabetical order.
		assertEquals(List.of("Movies", "News", "Sport"), texts(((CategoriesActivity) categories).getListView()));

		// A second launch finds no favourites, loads nothing new and skips the notice.
		launch = launch();
		Host.runServices();
		assertEquals(View.GONE, launch.findViewById(R.id.screen_upgrade).getVisibility());
		assertTrue(Host.follow(launch) instanceof CategoriesActivity);
	}

	static List<String> texts(ListView list) {
		// Reads android.R.id.text1 from every adapter row, each built fresh;
		// CategoriesActivityTest also uses it.
		final List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final View row = list.getAdapter().getView(i, null, list);
			result.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		}
		return result;
	}
}
