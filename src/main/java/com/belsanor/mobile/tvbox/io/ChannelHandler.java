/*
 * Turns a channel listing into one batch of content provider operations, but only on first load:
 * if the channel table already has any row, an empty batch is returned before the parser is read.
 * Otherwise each channel element is read into a ChannelEntry, which walks that element's subtree
 * and collects its id, display name and category id/name pairs. For each channel, parse then
 * queues a delete of any row with the same display name, the channel insert, a category insert
 * plus a channel-category link per category, and a search row with the lowercased name. Every
 * operation targets the no-notification URIs.
 */
package com.belsanor.mobile.tvbox.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.provider.CategoryContract;
import com.belsanor.mobile.tvbox.provider.ChannelCategoryContract;
import com.belsanor.mobile.tvbox.provider.ChannelContract;
import com.belsanor.mobile.tvbox.provider.ChannelSearchContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses channel XML into content provider operations. Does nothing when
 * channels are already stored.
 */
public class ChannelHandler extends XmlHandler {

	public ChannelHandler() {
		super(Constants.AUTHORITY);
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(XmlPullParser parser,
			ContentResolver resolver) throws XmlPullParserException, IOException {

		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		// The query has no selection, so any stored channel counts; the cursor is closed in
		// finally, and a null cursor is treated like an empty table, so parsing goes ahead.
		Cursor c = resolver.query(ChannelContract.CONTENT_URI, null, null,
				null, null);
		if (c != null) {
			try {
				if (c.getCount() > 0) {
					return batch;
				}
			} finally {
				c.close();
			}
		}

		int type;

		// Only start tags are acted on, and only those named channel; ChannelEntry consumes
		// everything up to the channel's own end tag, so the loop resumes after it.
		while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {

			if (type != XmlPullParser.START_TAG) {
				continue;
			}

			final String tag = parser.getName();
			if (ChannelTags.CHANNEL.equals(tag)) {

				final ChannelEntry channel = new ChannelEntry(parser);

				// Removing rows with the same display name first means reloading a channel
				// replaces the old row instead of adding a second one under that name.
				ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation
						.newDelete(ChannelContract.CONTENT_URI_NO_NOTIFICATION);
				deleteBuilder.withSelection("_display_name=?",
						new String[] { channel.displayName });
				batch.add(deleteBuilder.build());

				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(ChannelContract.CONTENT_URI_NO_NOTIFICATION);
				builder.withValue("_id", channel.id);
				builder.withValue("_display_name",
						channel.displayName);
				batch.add(builder.build());

				for (Map.Entry<Long, String> entry : channel.categories.entrySet()) {
					builder = ContentProviderOperation
							.newInsert(CategoryContract.CONTENT_URI_NO_NOTIFICATION);
					builder.withValue("_id", entry.getKey());
					builder.withValue("_display_name", entry.getValue());
					batch.add(builder.build());

					builder = ContentProviderOperation
							.newInsert(ChannelCategoryContract.CONTENT_URI_NO_NOTIFICATION);
					builder.withValue("category_id", entry.getKey());
					builder.withValue("channel_id", channel.id);
					batch.add(builder.build());
				}

				builder = ContentProviderOperation
						.newInsert(ChannelSearchContract.CONTENT_URI_NO_NOTIFICATION);
				builder.withValue("channel_id", channel.id);
				builder.withValue("body",
						channel.displayName.toLowerCase());
				batch.add(builder.build());

			}
		}
		return batch;
	}

	/**
	 * Data structure to keep parsed values in
	 */
	private static class ChannelEntry {

		long id;
		long categoryId;
		String displayName;
		HashMap<Long, String> categories = new HashMap<Long, String>();

		/**
		 * Must be called with the parser on the channel start tag; it records that depth and reads
		 * events until the matching end tag or document end. The id attribute goes through
		 * Long.parseLong, so a missing or non-numeric id throws NumberFormatException.
		 */
		ChannelEntry(XmlPullParser parser) throws XmlPullParserException,
				IOException {

			final int depth = parser.getDepth();

			String tag = null;
			int type;

			id = Long.parseLong(parser.getAttributeValue("", "id"));

			// The loop keeps going on any non-end event and on end tags deeper than the channel,
			// stopping only at the channel's own end tag.
			while (((type = parser.next()) != XmlPullParser.END_TAG || parser
					.getDepth() > depth)
					&& type != XmlPullParser.END_DOCUMENT) {

				if (type == XmlPullParser.START_TAG) {
					tag = parser.getName();
					// The id attribute is held in categoryId until the category's text arrives as
					// a later TEXT event.
					if (ChannelTags.CATEGORY.equals(tag)) {
						categoryId = Long.parseLong(parser.getAttributeValue(
								"", "id"));
					}
				} else if (type == XmlPullParser.END_TAG) {
					// Clearing the tag stops whitespace text after a closed child from being taken
					// as that child's value.
					tag = null;
				} else if (type == XmlPullParser.TEXT) {
					if (ChannelTags.DISPLAY_NAME.equals(tag)) {
						displayName = parser.getText().trim();
					} else if (ChannelTags.CATEGORY.equals(tag)) {
						// Keyed by category id, so a repeated id keeps the last name; for example
						// category id 3 with text " News " gives an entry of 3 mapped to "News".
						categories.put(categoryId, parser.getText().trim());
					}
				}
			}
		}

		@Override
		public String toString() {
			return "ChannelEntry [id=" + id + ", displayName=" + displayName
					+ ", categories=" + categories + "]";
		}

	}

	private interface ChannelTags {
		String CHANNEL = "channel";
		String DISPLAY_NAME = "display-name";
		String CATEGORY = "category";
	}

}
