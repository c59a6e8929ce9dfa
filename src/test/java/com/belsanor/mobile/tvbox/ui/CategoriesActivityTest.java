/*
 * Drives the categories screen under Robolectric. It loads the bundled channels and opens the
 * screen, then taps a listed category, each country and shortcut button and each options-menu
 * item, checking the title or class of what each tap opens. Buttons are found by their visible
 * text, using helpers shared from ChannelsActivityTest.
 */
package com.belsanor.mobile.tvbox.ui;

import static com.belsanor.mobile.tvbox.ui.ChannelsActivityTest.click;
import static com.belsanor.mobile.tvbox.ui.ChannelsActivityTest.names;
import static com.belsanor.mobile.tvbox.ui.ChannelsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.ListView;

import com.belsanor.mobile.tvbox.Host;
import com.belsanor.mobile.tvbox.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoriesActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void categoriesButtonsAndMenuOpenTheirScreens() throws Exception {
		// Loads channels into the provider first, because the category names the test looks for
		// come from them.
		Host.loadBundledChannels();
		final CategoriesActivity categories = (CategoriesActivity) Host.start(new Intent(app, CategoriesActivity.class));

		// A listed category opens its channels under its name.
		final ListView list = categories.getListView();
		// The position is looked up by text rather than fixed, so the test does not depend on how
		// many categories sort ahead of Sport.
		final int sport = LaunchActivityTest.texts(list).indexOf("Sport");
		list.performItemClick(list.getChildAt(sport), sport, list.getItemIdAtPosition(sport));
		ListActivity channels = (ListActivity) Host.follow(categories);
		assertEquals("Sport", text(channels, R.id.category_title));
		assertEquals(List.of("Sport Plus"), names(channels));

		final String[][] buttons = { { "BY", "Belarus" }, { "UA", "Ukraine" }, { "RU", "Russia" },
				{ "DE", "Germany" }, { "All channels", "All channels" } };
		for (String[] button : buttons) {
			click(categories, button[0]);
			assertEquals(button[1], text(Host.follow(categories), R.id.category_title));
		}
		click(categories, "Favourites");
		// No channel is marked favourite in this test, so the favourites list is expected to be
		// empty.
		assertEquals(List.of(), names((ListActivity) Host.follow(categories)));
		click(categories, "Schedule");
		assertEquals(FavoriteScheduleActivity.class.getName(), nextStarted());

		// The options menu, as the menu key shows it.
		assertTrue(categories.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_preference, 0));
		assertEquals(SettingsActivity.class.getName(), nextStarted());
		assertTrue(categories.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_about, 0));
		assertEquals(AboutActivity.class.getName(), nextStarted());
		// Only checks that the search item is handled; no started activity is asserted for it.
		assertTrue(categories.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_search, 0));
	}

	/**
	 * Takes the next recorded start from the shadow application and removes it, so each tap that
	 * starts an activity needs its own call, made in the same order as the taps.
	 */
	private String nextStarted() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}
}
