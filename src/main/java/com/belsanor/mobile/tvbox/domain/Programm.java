/*
 * Maps a programme row to a plain object and answers time questions about it. load by URI reads
 * the first row of a query or returns null, and load by id skips the query when the id is 0. The
 * cursor constructor reads columns with a "programm_" prefix. isNowPlaying, getProgress and
 * getDuration compare the stored start and stop times with the system clock. WidgetModel uses them
 * to decide when to reload, and WidgetView uses them to draw the progress bar. getCategories
 * queries the categories linked to this programme.
 */
package com.belsanor.mobile.tvbox.domain;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.belsanor.mobile.tvbox.provider.CategoryContract;
import com.belsanor.mobile.tvbox.provider.ProgrammContract;

public class Programm {

	public long   id;
	public long   channelId;
	public String displayName;
	public String description;
	public long   startTime;
	public long   stopTime;

	public static Programm load(ContentResolver resolver, Uri uri) {
		Programm result = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri,  ProgrammContract.PROJECTION, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = new Programm(cursor);
				}
			}
		} finally {
			// The cursor is closed even when the constructor throws on a missing column.
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public static Programm load(ContentResolver resolver, long id) {
		Programm result = null;
		if (id != 0) {
			final Uri   uri   = ProgrammContract.buildUri(id);
			result = load(resolver, uri);
		}
		return result;
	}

	public Programm(Cursor cursor) {
		this.id = cursor.getLong (cursor.getColumnIndexOrThrow("programm__id"));
		this.channelId = cursor.getLong (cursor.getColumnIndexOrThrow("programm_channel_id"));
		this.displayName = cursor.getString (cursor.getColumnIndexOrThrow("programm__display_name"));
		this.startTime = cursor.getLong (cursor.getColumnIndexOrThrow("programm_start_time"));
		this.stopTime = cursor.getLong (cursor.getColumnIndexOrThrow("programm_stop_time"));
		this.description = cursor.getString(cursor.getColumnIndexOrThrow("programm_description"));
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isNowPlaying() {
		final long now = System.currentTimeMillis();
		// Start is inclusive and stop is exclusive. With start 1000 and stop 2000, time 1000 is
		// playing and time 2000 is not.
		return startTime <= now && now < stopTime;
	}

	public int getProgress() {
		// Milliseconds since the start, cast to int. The value is negative before the start and
		// exceeds getDuration after the stop.
		return (int) (System.currentTimeMillis() - startTime);
	}

	public int getDuration() {
		// The cast keeps the value correct only while the length fits in an int, which is about
		// 24.8 days in milliseconds.
		return (int) (stopTime - startTime);
	}

	public Category[] getCategories(ContentResolver resolver) {
		Category[] result = null;
		Cursor cursor = null;
		final Uri uri = CategoryContract.buildProgrammUri(this.id);
		// Same pattern as Channel.getCategories, but keyed by the programme id. A null cursor
		// gives an empty array.
		cursor = resolver.query(uri, CategoryContract.PROJECTION, null, null,  CategoryContract.SORT_ORDER);
		if (cursor != null) {
			try {
				result = new Category[cursor.getCount()];
				int i = 0;
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					result[i] = new Category(cursor);
					++i;
				}
			} finally {
				cursor.close();
			}
		} else {
			result = new Category[0];
		}
		return result;
	}

	public Uri buildUri() {
		return ContentUris.withAppendedId(ProgrammContract.CONTENT_URI, this.id);
	}

	@Override
	public String toString() {
		return "Programm [id=" + id + ", channelId=" + channelId
				+ ", displayName=" + displayName + ", startTime=" + startTime
				+ ", stopTime=" + stopTime + ", description=" + description
				+ "]";
	}

}
