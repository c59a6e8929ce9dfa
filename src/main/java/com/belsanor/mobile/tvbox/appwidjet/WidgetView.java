/*
 * Fills a RemoteViews from a WidgetModel and attaches click actions; pushing the views to
 * AppWidgetManager is left to the caller. When the model has programmes, it shows the current one
 * with its channel icon, title, time range, progress and description. Otherwise it shows the
 * unavailable panel. Tapping the programme or the unavailable panel opens LaunchActivity. The left
 * and right buttons send broadcasts whose actions are defined in WidgetManager and that carry the
 * widget id.
 */
package com.belsanor.mobile.tvbox.appwidjet;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.domain.Programm;
import com.belsanor.mobile.tvbox.ui.LaunchActivity;

public class WidgetView {

	/**
	 * Render given {@link WidgetModel} into a {@link RemoteViews} that can be
	 * pushed out to a {@link AppWidgetManager}.
	 */
	public void render(Context context, RemoteViews views, WidgetModel model,
			int appWidgetId) {
		// Checked first because getCurrentProgramme fails on a null or empty list.
		if (model.hasProgrammes()) {
			views.setViewVisibility(R.id.programme, View.VISIBLE);
			views.setViewVisibility(R.id.btn_widget_program_left, View.VISIBLE);
			views.setViewVisibility(R.id.btn_widget_program_right, View.VISIBLE);
			views.setViewVisibility(R.id.programme_unavailable, View.GONE);
			renderProgramme(context, views, model.getCurrentProgramme());
		} else {
			// The arrow buttons are not touched here, so they keep whatever visibility the layout
			// or an earlier render gave them.
			views.setViewVisibility(R.id.programme, View.GONE);
			views.setViewVisibility(R.id.programme_unavailable, View.VISIBLE);
		}

		{
			final Intent intent = new Intent(context, LaunchActivity.class);
			// Request code 0 and no flags, so every widget shares one launch PendingIntent.
			final PendingIntent pendingIntent = PendingIntent.getActivity(
					context, 0, intent, 0);
			views.setOnClickPendingIntent(R.id.programme, pendingIntent);
			views.setOnClickPendingIntent(R.id.programme_unavailable,
					pendingIntent);
		}
		{
			final Intent intent = new Intent(
					WidgetManager.ACTION_WIDGET_UPDATE_TO_RIGHT_SIDE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// PendingIntent matching ignores extras. Using the widget id as the request code keeps
			// each widget's button intents distinct, so the id extra is not reused from another
			// widget. Left and right share the code but differ by action.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(
					context, appWidgetId, intent, 0);
			views.setOnClickPendingIntent(R.id.btn_widget_program_right,
					pendingIntent);
		}

		{
			final Intent intent = new Intent(
					WidgetManager.ACTION_WIDGET_UPDATE_TO_LEFT_SIDE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(
					context, appWidgetId, intent, 0);
			views.setOnClickPendingIntent(R.id.btn_widget_program_left,
					pendingIntent);
		}
	}

	private void renderProgramme(Context context, RemoteViews views,
			Programm programme) {
		if (programme != null) {
			// Looks up a drawable named "i" plus the channel id, for example "i42" for channel 42.
			// A result of 0 means no such drawable, and the icon set earlier is left in place.
			final String resName = "i" + programme.channelId;
			final int resId = context.getResources().getIdentifier(resName,
					"drawable", context.getPackageName());
			if (resId != 0) {
				views.setImageViewResource(R.id.channel_icon, resId);
			}
			views.setTextViewText(R.id.programme_title,
					programme.getDisplayName());
			views.setTextViewText(
					R.id.programme_time,
					DateUtils.formatDateRange(context, programme.startTime,
							programme.stopTime, DateUtils.FORMAT_SHOW_TIME));
			// The bar's maximum is the length in milliseconds and its value is the time elapsed
			// since the start.
			views.setProgressBar(R.id.programme_progress,
					programme.getDuration(), programme.getProgress(), false);

			// The description row is hidden when the text is null or empty, so no blank line is
			// shown.
			if (TextUtils.isEmpty(programme.description)) {
				views.setViewVisibility(R.id.programme_description, View.GONE);
			} else {
				views.setTextViewText(R.id.programme_description,
						programme.description);
				views.setViewVisibility(R.id.programme_description,
						View.VISIBLE);
			}

		}
	}
}
