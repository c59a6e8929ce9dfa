/*
 * Builds the batch that replaces one channel's programmes. The first operation deletes every
 * stored programme whose channel_id equals the constructor's id, and it is queued even when
 * Channel.load finds no channel, in which case that delete is the whole batch. For a found
 * channel, each programme element is read into a ProgrammEntry and turned into a programme insert
 * with start and stop shifted by the channel's time difference, then category and link inserts and
 * a search row. The link and search rows take the programme's new id through back references to
 * the insert's position in the batch, so the batch must be applied as one list in this order.
 */
package com.belsanor.mobile.tvbox.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.domain.Channel;
import com.belsanor.mobile.tvbox.provider.CategoryContract;
import com.belsanor.mobile.tvbox.provider.ProgrammCategoryContract;
import com.belsanor.mobile.tvbox.provider.ProgrammContract;
import com.belsanor.mobile.tvbox.provider.ProgrammSearchContract;
import com.belsanor.mobile.tvbox.util.ParserUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses programme XML of one channel into content provider operations,
 * replacing the channel's stored programmes.
 */
public class ProgrammHandler extends XmlHandler {

	private final long channelId;

	public ProgrammHandler(long channelId) {
		super(Constants.AUTHORITY);
		this.channelId = channelId;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(XmlPullParser parser,
			ContentResolver resolver) throws XmlPullParserException, IOException {

		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		
		ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation
				.newDelete(ProgrammContract.CONTENT_URI_NO_NOTIFICATION);
		deleteBuilder.withSelection("channel_id=?", new String[] {String.valueOf(channelId)});
		batch.add(deleteBuilder.build());
		
		Channel channel = Channel.load(resolver, channelId);
		
		if (channel != null) {
			// Added unchanged to both times; for example start 5000 with a time difference of 200
			// is stored as 5200.
			long timeShift = channel.getTimeDiff();
			
			int type;
	
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
	
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
	
				final String tag = parser.getName();
				if (ProgrammTags.PROGRAMME.equals(tag)) {
	
					final ProgrammEntry programm = new ProgrammEntry(parser);
	
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(ProgrammContract.CONTENT_URI_NO_NOTIFICATION);
					// This channel_id comes from the programme's own channel element, not from the
					// id given to the constructor.
					builder.withValue("channel_id", programm.channel);
					builder.withValue("_display_name", programm.title);
					builder.withValue("start_time", programm.start + timeShift);
					builder.withValue("stop_time", programm.stop + timeShift);
					builder.withValue("description", programm.description);
					ContentProviderOperation op = builder.build();
					batch.add(op);
	
					// index of the programme insert, used for back references
					final int programmIndex = batch.indexOf(op);
					
					for (Map.Entry<Long, String> entry : programm.categories.entrySet()) {
						builder = ContentProviderOperation
								.newInsert(CategoryContract.CONTENT_URI_NO_NOTIFICATION);
						builder.withValue("_id", entry.getKey());
						builder.withValue("_display_name", entry.getValue());
						batch.add(builder.build());
	
						builder = ContentProviderOperation
								.newInsert(ProgrammCategoryContract.CONTENT_URI_NO_NOTIFICATION);
						builder.withValue("category_id", entry.getKey());
						// The back reference fills programm_id with the id produced by the
						// programme insert at programmIndex when the batch is applied.
						builder.withValueBackReference("programm_id", programmIndex);
						batch.add(builder.build());
					}
	
					// A missing title or description becomes an empty string; title "News" with no
					// description gives the body "news " with a trailing space.
					String body = (programm.title == null ? "" : programm.title) + " " + (programm.description == null ? "" : programm.description);
					builder = ContentProviderOperation
							.newInsert(ProgrammSearchContract.CONTENT_URI_NO_NOTIFICATION);
					builder.withValueBackReference("programm_id", programmIndex);
					builder.withValue("body",
							body.toLowerCase());
					batch.add(builder.build());
	
				}
			}

		}
		return batch;
	}

	/**
	 * Data structure to keep parsed values in
	 */
	private static class ProgrammEntry {
		
		long channel;
		String title;
		HashMap<Long, String> categories = new HashMap<Long, String>();
		long start;
		long stop;
		String description;

		/**
		 * Must be called on the programme start tag and stops at its matching end tag. Fields
		 * whose element is absent keep their defaults: null strings, and 0 for channel, start and
		 * stop, so an unparsed start is stored as just the time difference.
		 */
		ProgrammEntry(XmlPullParser parser) throws XmlPullParserException,
				IOException {

			final int depth = parser.getDepth();

			String tag = null;
			int type;

			while (((type = parser.next()) != XmlPullParser.END_TAG || parser
					.getDepth() > depth)
					&& type != XmlPullParser.END_DOCUMENT) {

				if (type == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (type == XmlPullParser.END_TAG) {
					tag = null;
				} else if (type == XmlPullParser.TEXT) {
					if (ProgrammTags.CHANNEL.equals(tag)) {
						// Long.parseLong throws NumberFormatException when the channel text is not
						// a plain number.
						channel = Long.parseLong(parser.getText().trim());
					}
					else if (ProgrammTags.TITLE.equals(tag)) {
						title = parser.getText().trim();
					}
					else if (ProgrammTags.START.equals(tag)) {
						try {
							start = ParserUtils.parseTime(parser.getText().trim());
						} catch (ParseException e) {
							// A bad timestamp ends the whole parse with this exception, so no
							// partial batch comes back.
							throw new HandlerException("Problem parsing timestamp", e);
						}
					}
					else if (ProgrammTags.STOP.equals(tag)) {
						try {
							stop = ParserUtils.parseTime(parser.getText().trim());
						} catch (ParseException e) {
							throw new HandlerException("Problem parsing timestamp", e);
						}
					}
					else if (ProgrammTags.DESC.equals(tag)) {
						description = parser.getText().trim();
					}
				}
			}
		}

		@Override
		public String toString() {
			return "ProgrammEntry [channel=" + channel + ", title=" + title
					+ ", categories=" + categories + ", start=" + start
					+ ", stop=" + stop + ", description=" + description + "]";
		}
		
	}

	/**
	 * Tag names are matched exactly and case-sensitively against the element names.
	 */
	private interface ProgrammTags {
		String PROGRAMME = "programme";
		String TITLE = "title";
		String CHANNEL = "channel";
		String START = "start";
		String STOP = "stop";
		String DESC = "desc";
	}

}
