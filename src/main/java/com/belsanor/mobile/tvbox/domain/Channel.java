/*
 * Maps a channel row to and from the content provider. load by URI returns the first row or null,
 * and load by id skips the query when the id is 0. The cursor constructor reads columns with a
 * "channel_" prefix, while toContentValues writes the plain column names. getCategories queries
 * the categories linked to this channel's id. selectedLocalTimeShift picks either the local or the
 * global hour shift, and getTimeDiff turns that shift into milliseconds.
 */
package com.belsanor.mobile.tvbox.domain;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import com.belsanor.mobile.tvbox.provider.CategoryContract;
import com.belsanor.mobile.tvbox.provider.ChannelContract;

public class Channel {

	public long    id;
	public String  displayName;
	public boolean favorite;
	public int	   localTimeShift;
	public int	   globalTimeShift;
	public boolean selectedLocalTimeShift;

	public static Channel load(ContentResolver resolver, Uri uri) {
		Channel result = null;
		Cursor cursor = null;
		try {
			// Only the first row is used. The finally block closes the cursor even when the
			// Channel constructor throws on a missing column.
			cursor = resolver.query(uri,  ChannelContract.PROJECTION, null, null,  null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = new Channel(cursor);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public static Channel load(ContentResolver resolver, long id) {
		Channel result = null;
		// An id of 0 means no channel, so null is returned without querying.
		if (id != 0) {
			final Uri   uri   = ChannelContract.buildUri(id);
			result = load(resolver, uri);
		}
		return result;
	}

	public Channel() {
		super();
	}

	public Channel(Cursor cursor) {
		this.id = cursor.getLong (cursor.getColumnIndexOrThrow("channel__id"));
		this.displayName = cursor.getString (cursor.getColumnIndexOrThrow("channel__display_name"));
		// Only an integer value of 1 counts as true; 0 or any other value gives false.
		this.favorite = cursor.getInt (cursor.getColumnIndexOrThrow("channel_is_favorite")) == 1;
		this.localTimeShift = cursor.getInt(cursor.getColumnIndexOrThrow("channel_local_time_shift"));
		this.globalTimeShift = cursor.getInt(cursor.getColumnIndexOrThrow("channel_global_time_shift"));
		this.selectedLocalTimeShift = cursor.getInt(cursor.getColumnIndexOrThrow("channel_selected_local_time_shift")) == 1;
	}

	public String getDisplayName() {
		return this.displayName;
	}
	
	public int getActualTimeShift(){
		// For example, if selected is true, local is 2 and global is 5, the result is 2; with
		// selected false the result is 5.
		return selectedLocalTimeShift ? localTimeShift : globalTimeShift;
	}
	
	/**
	 * Return time difference
	 * @return the actual time shift in milliseconds
	 */
	public long getTimeDiff(){
		// Hours to milliseconds in long arithmetic, so the product cannot overflow int, e.g. 3
		// gives 10800000.
		return getActualTimeShift() * DateUtils.HOUR_IN_MILLIS;
	}

	public Category[] getCategories(ContentResolver resolver) {
		Category[] result = null;
		Cursor cursor = null;
		final Uri uri = CategoryContract.buildChannelUri(id);
		// The query runs outside the try block, so nothing has to be closed if it throws. A null
		// cursor yields an empty array rather than null.
		cursor = resolver.query(uri, CategoryContract.PROJECTION, null, null,  CategoryContract.SORT_ORDER);
		if (cursor != null) {
			try {
				// The array is sized from getCount. Rewinding to position -1 makes the loop start
				// at the first row.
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
		return ContentUris.withAppendedId(ChannelContract.CONTENT_URI, this.id);
	}

	public ContentValues toContentValues() {
		final ContentValues values = new ContentValues();
		// An id of 0 is written as a null `_id`, so a new channel does not carry an id of 0.
		values.put("_id", this.id == 0 ? null : Long.valueOf(this.id));
		values.put("_display_name", this.displayName);
		values.put("is_favorite", this.favorite ? 1 : 0);
		values.put("local_time_shift", this.localTimeShift);
		values.put("global_time_shift", this.globalTimeShift);
		values.put("selected_local_time_shift", this.selectedLocalTimeShift ? 1 : 0);
		return values;
	}
	
	@Override
	public String toString() {
		return "Channel [id=" + id + ", displayName=" + displayName
				+ ", favorite=" + favorite + ", localTimeShift="
				+ localTimeShift + ", globalTimeShift=" + globalTimeShift
				+ ", selectedLocalTimeShift=" + selectedLocalTimeShift + "]";
	}

}
