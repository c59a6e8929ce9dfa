package com.belsanor.mobile.tvbox.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.belsanor.mobile.tvbox.provider.ChannelContract;
import com.belsanor.mobile.tvbox.ui.AboutActivity;
import com.belsanor.mobile.tvbox.ui.CategoriesActivity;
import com.belsanor.mobile.tvbox.ui.FavoriteScheduleActivity;
import com.belsanor.mobile.tvbox.ui.SettingsActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Navigation between the main screens and small view helpers.
 */
public class UIUtils {

	private UIUtils() {
	}

	/**
	 * Shows the view when its id is viewId and hides it otherwise.
	 */
	public static void setViewVisibility(int viewId, View view) {
		// Every view that doesn't match is GONE, so it takes no layout space.
		view.setVisibility(view.getId() == viewId ? View.VISIBLE : View.GONE);
	}

	public static void goPreference(Context context) {
		context.startActivity(new Intent(context, SettingsActivity.class));
	}

	public static void goAbout(Context context) {
		context.startActivity(new Intent(context, AboutActivity.class));
	}

	public static void goCategories(Context context) {
		context.startActivity(new Intent(context, CategoriesActivity.class));
	}

	public static void goBackCategories(Context context) {
		// CLEAR_TOP returns to a CategoriesActivity already in the task, finishing the activities
		// above it, instead of stacking a new one.
		context.startActivity(new Intent(context, CategoriesActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public static void goFavorites(Context context) {
		// An implicit view intent: the manifest's filters for the favourites uri choose the
		// activity.
		context.startActivity(new Intent(Intent.ACTION_VIEW, ChannelContract.buildFavoriteUri()));
	}

	public static void goBackFavorites(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, ChannelContract.buildFavoriteUri())
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public static void goBackSchedule(Context context) {
		context.startActivity(new Intent(context, FavoriteScheduleActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * One local calendar day: its tag and its first and last millisecond.
	 */
	public static class RangeWeekday {
		public final String weekday;
		public final long startMillis;
		public final long endMillis;

		public RangeWeekday(String weekday, long startMillis, long endMillis) {
			this.weekday = weekday;
			this.startMillis = startMillis;
			this.endMillis = endMillis;
		}
	}

	/**
	 * One entry for each local calendar day from begin's day to end's day, both included, unless
	 * end is that day's midnight. An empty range (no programmes read as 0 to 0) has no days, so the
	 * callers show their empty views.
	 */
	public static RangeWeekday[] getRangeWeekdays(long begin, long end) {
		// Also covers end before begin.
		if (end <= begin) {
			return new RangeWeekday[0];
		}
		final ArrayList<RangeWeekday> days = new ArrayList<RangeWeekday>();
		final Calendar day = Calendar.getInstance();
		day.setTimeInMillis(begin);
		// Starts at local midnight of begin's day, so each entry spans a whole day, e.g. begin at
		// 19:30 gives that day's 00:00.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// Stops once a day would start at or after end: begin Monday 19:30 and end Wednesday 00:00
		// give Monday and Tuesday, and end Wednesday 00:01 adds Wednesday.
		while (day.getTimeInMillis() < end) {
			final long start = day.getTimeInMillis();
			// DAY_OF_WEEK as text, "1" for Sunday to "7" for Saturday.
			final String weekday = String.valueOf(day.get(Calendar.DAY_OF_WEEK));
			// Adding a calendar day lands on the next local midnight, also across a 23- or 25-hour
			// daylight-saving day.
			day.add(Calendar.DAY_OF_MONTH, 1);
			// endMillis is one millisecond before the next day's start, so days never overlap.
			days.add(new RangeWeekday(weekday, start, day.getTimeInMillis() - 1));
		}
		return days.toArray(new RangeWeekday[days.size()]);
	}
}
