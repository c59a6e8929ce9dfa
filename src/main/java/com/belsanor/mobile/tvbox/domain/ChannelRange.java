/*
 * Holds the earliest start time and the latest stop time of a channel's programmes, read from the
 * min_start_time and max_stop_time columns of a provider query. load returns null for channel id
 * 0, for a null cursor or when the query returns no row. Only the first row is read, and the
 * cursor is closed in a finally block.
 */
package com.belsanor.mobile.tvbox.domain;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.belsanor.mobile.tvbox.provider.ProgrammContract;

public class ChannelRange {

	public long beginTime;
	public long endTime;

	public static ChannelRange load(ContentResolver resolver, Uri uri) {
		ChannelRange result = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri,  new String[] {"min_start_time", "max_stop_time"}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = new ChannelRange(cursor);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public static ChannelRange load(ContentResolver resolver, long channelId) {
		ChannelRange result = null;
		if (channelId != 0) {
			final Uri uri = ProgrammContract.buildChannelRangeUri(channelId);
			result = load(resolver, uri);
		}
		return result;
	}

	public ChannelRange(Cursor cursor) {
		// Unlike the other domain constructors, this uses getColumnIndex, which returns -1 instead
		// of throwing when a column is absent.
		this.beginTime = cursor.getLong (cursor.getColumnIndex("min_start_time"));
		this.endTime = cursor.getLong (cursor.getColumnIndex("max_stop_time"));
	}

}
