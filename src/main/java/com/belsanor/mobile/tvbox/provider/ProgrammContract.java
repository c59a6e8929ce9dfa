/*
 * Holds the schema, column names and content URIs for the programm table, which is queried alone,
 * joined with channel rows, or aggregated per channel. Each column is named in three forms: bare,
 * table-qualified, and a prefixed alias. The projection maps turn an alias a caller asks for into
 * the qualified SELECT expression. Static builders put channel id, day start, intervals, favorite
 * and search terms into URI path segments, and isChannelUri and getChannelId read the channel id
 * back out. getSql emits "//"-separated DDL that also installs triggers keeping
 * programm_category_ref and the search table in step with programm ids.
 */
package com.belsanor.mobile.tvbox.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.belsanor.mobile.tvbox.Constants;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProgrammContract {

	/**
	 * The table name also prefixes every Qualified and Names constant and is the first path
	 * segment of each URI built here.
	 */
	public final static String TABLE_NAME = "programm";

	public interface Columns
		extends BaseColumns {

		public final static String DISPLAY_NAME = "_display_name";
		public final static String START_TIME = "start_time";
		public final static String STOP_TIME = "stop_time";
		public final static String CHANNEL_ID = "channel_id";
		public final static String DESCRIPTION = "description";

		/**
		 * These two are not stored columns; they are the aliases given to the MIN and MAX
		 * aggregates in RANGE_PROJECTION_MAP.
		 */
		public final static String MIN_START_TIME = "min_start_time";
		public final static String MAX_STOP_TIME = "max_stop_time";

	}

	/**
	 * Table-qualified forms for joined queries, where a bare name such as _id would be ambiguous
	 * because the channel table also has _id.
	 */
	public interface Qualified {

		public final static String _ID = TABLE_NAME + '.' + Columns._ID;
		public final static String DISPLAY_NAME = TABLE_NAME + '.' +
				Columns.DISPLAY_NAME;
		public final static String START_TIME = TABLE_NAME + '.' +
				Columns.START_TIME;
		public final static String STOP_TIME = TABLE_NAME + '.' +
				Columns.STOP_TIME;
		public final static String CHANNEL_ID = TABLE_NAME + '.' +
				Columns.CHANNEL_ID;
		public final static String DESCRIPTION = TABLE_NAME + '.' +
				Columns.DESCRIPTION;

	}

	/**
	 * Result aliases made of table name, '_' and column, e.g. START_TIME becomes
	 * "programm_start_time" and _ID becomes "programm__id", with a double underscore because the
	 * column already starts with one.
	 */
	public interface Names {

		public final static String _ID = TABLE_NAME +
				'_' + Columns._ID;
		public final static String DISPLAY_NAME =TABLE_NAME +
				'_' + Columns.DISPLAY_NAME;
		public final static String START_TIME =TABLE_NAME +
				'_' + Columns.START_TIME;
		public final static String STOP_TIME =TABLE_NAME +
				'_' + Columns.STOP_TIME;
		public final static String CHANNEL_ID = TABLE_NAME +
				'_' + Columns.CHANNEL_ID;
		public final static String DESCRIPTION =TABLE_NAME +
				'_' + Columns.DESCRIPTION;

	}

	/**
	 * The column is qualified so the ordering stays unambiguous when the query joins channel.
	 */
	public final static String SORT_ORDER = TABLE_NAME + '.' +
		Columns.START_TIME + " ASC";

	/**
	 * A LEFT OUTER JOIN keeps programm rows whose channel_id matches no channel; their channel
	 * columns come back null.
	 */
	public static final String JOIN_CHANNELS = TABLE_NAME +
			" LEFT OUTER JOIN " + "channel" + " ON " +
			TABLE_NAME + '.' + Columns.CHANNEL_ID + " =" +
			"channel" + '.' + Columns._ID;

	/**
	 * A bare _id column is kept beside the prefixed alias because Android cursor adapters need a
	 * column named _id.
	 */
	public static final String[] PROJECTION = {
		Columns._ID,
		Names._ID,
		Names.DISPLAY_NAME,
		Names.START_TIME,
		Names.STOP_TIME,
		Names.CHANNEL_ID,
		Names.DESCRIPTION,
	};
	/**
	 * Maps each requested name to its SQL expression, e.g. "programm_start_time" to
	 * "programm.start_time AS programm_start_time"; bare _id maps to the qualified column with no
	 * alias.
	 */
	public static final Map<String, String> PROJECTION_MAP = new HashMap<String, String>();
	static {
		PROJECTION_MAP.put(Columns._ID, Qualified._ID);
		PROJECTION_MAP.put(Names._ID, Qualified._ID + " AS " + Names._ID);
		PROJECTION_MAP.put(Names.DISPLAY_NAME, Qualified.DISPLAY_NAME + " AS "
				+ Names.DISPLAY_NAME);
		PROJECTION_MAP.put(Names.START_TIME, Qualified.START_TIME + " AS "
				+ Names.START_TIME);
		PROJECTION_MAP.put(Names.STOP_TIME, Qualified.STOP_TIME + " AS "
				+ Names.STOP_TIME);
		PROJECTION_MAP.put(Names.CHANNEL_ID, Qualified.CHANNEL_ID + " AS "
				+ Names.CHANNEL_ID);
		PROJECTION_MAP.put(Names.DESCRIPTION, Qualified.DESCRIPTION + " AS "
				+ Names.DESCRIPTION);
	}

	/**
	 * The channel aliases at the end resolve through the ChannelContract.PROJECTION_MAP entries
	 * merged into JOIN_PROJECTION_MAP.
	 */
	public static final String[] JOIN_PROJECTION = {
		Columns._ID,
		Names._ID,
		Names.DISPLAY_NAME,
		Names.START_TIME,
		Names.STOP_TIME,
		Names.CHANNEL_ID,
		Names.DESCRIPTION,
		"channel__id",
		"channel__display_name",
		"channel_is_favorite",
		"channel_local_time_shift",
		"channel_global_time_shift",
		"channel_selected_local_time_shift",
	};
	public static final Map<String, String> JOIN_PROJECTION_MAP = new HashMap<String, String>();
	static {
		// Order matters: channel entries go in first, and programm entries then overwrite any key
		// both maps share. _id is removed after each merge and added back last, so a bare _id in a
		// joined query is the programm row's id.
		JOIN_PROJECTION_MAP.putAll(ChannelContract.PROJECTION_MAP);
		JOIN_PROJECTION_MAP.remove(Columns._ID);
		JOIN_PROJECTION_MAP.putAll(PROJECTION_MAP);
		JOIN_PROJECTION_MAP.remove(Columns._ID);
		JOIN_PROJECTION_MAP.put(Columns._ID, Qualified._ID);
	}

	/**
	 * Aggregates the earliest start and latest stop over the matched rows, with _id taken from
	 * channel._id rather than programm.
	 */
	public final static Map<String, String> RANGE_PROJECTION_MAP = new HashMap<String, String>();
	static {
		RANGE_PROJECTION_MAP.put(Columns._ID, "channel._id");
		RANGE_PROJECTION_MAP.put(Columns.MIN_START_TIME, "MIN(" + Qualified.START_TIME + ") AS " +
				Columns.MIN_START_TIME);
		RANGE_PROJECTION_MAP.put(Columns.MAX_STOP_TIME, "MAX(" + Qualified.STOP_TIME + ") AS " +
				Columns.MAX_STOP_TIME);
	}

	public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT +
			"://" + Constants.AUTHORITY + '/' + TABLE_NAME);

	/**
	 * The same URI with the query parameter notify=false.
	 */
	public static final Uri CONTENT_URI_NO_NOTIFICATION = CONTENT_URI.buildUpon()
			.appendQueryParameter("notify", String.valueOf(false)).build();

	/**
	 * A separate path, "programm_channel", addresses the channel-joined query.
	 */
	public static final Uri JOIN_CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT +
			"://" + Constants.AUTHORITY + '/' + TABLE_NAME + '_' + "channel");

	public static final Uri RANGE_CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT +
			"://" + Constants.AUTHORITY + '/' + TABLE_NAME + '/' + "favorite" +
			'/' + "range");

	/**
	 * The list and item MIME types share this subtype and differ only in their cursor dir or item
	 * base type.
	 */
	private static final String MIME_TYPE = "vnd." + Constants.AUTHORITY + '.' + TABLE_NAME;

	public static final String CONTENT_TYPE_LIST = ContentResolver.CURSOR_DIR_BASE_TYPE +
			'/' + MIME_TYPE;
	public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE +
			'/' + MIME_TYPE;

	private ProgrammContract() { }

	/**
	 * Only oldVersion 0 gets SQL (the full create); any other upgrade returns null, and newVersion
	 * is not read.
	 */
	public static String getSql(int oldVersion, int newVersion) {

		String res = null;
		if (oldVersion == 0) {
			res = getCreateSql();
		}
		return res;
	}

	/**
	 * One string carries several statements separated by "//": drop, create, then the triggers.
	 * Dropping first makes the script rerunnable but discards existing rows.
	 */
	public static String getCreateSql() {

		StringBuilder res = new StringBuilder();

		// create programm table
		res.append("DROP TABLE IF EXISTS ");
		res.append(TABLE_NAME);
		res.append("//");

		res.append("CREATE TABLE ");
		res.append(TABLE_NAME);
		res.append(" (");
		res.append(Columns._ID);
		res.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		res.append(Columns.DISPLAY_NAME);
		res.append(" TEXT COLLATE LOCALIZED,");
		res.append(Columns.START_TIME);
		res.append(" INTEGER,");
		res.append(Columns.STOP_TIME);
		res.append(" INTEGER,");
		res.append(Columns.CHANNEL_ID);
		res.append(" INTEGER,");
		res.append(Columns.DESCRIPTION);
		res.append(" TEXT COLLATE LOCALIZED");
		res.append(')');
		res.append("//");

		res.append(getCreateTriggerSql());

		return res.toString();

	}

	/**
	 * When a programm _id changes, the new id is written into programm_category_ref and the search
	 * table; when a row is deleted, the rows referencing it there are removed. The final END has
	 * no trailing "//".
	 */
	private static String getCreateTriggerSql() {

		StringBuilder res = new StringBuilder();

		res.append("DROP TRIGGER IF EXISTS ");
		res.append(TABLE_NAME);
		res.append("_update");
		res.append("//");
		res.append("CREATE TRIGGER ");
		res.append(TABLE_NAME);
		res.append("_update AFTER UPDATE OF ");
		res.append(Columns._ID);
		res.append(" ON ");
		res.append(TABLE_NAME);
		res.append(" FOR EACH ROW BEGIN");
		res.append(" UPDATE ");
		res.append("programm_category_ref");
		res.append(" SET ");
		res.append("programm_id");
		res.append(" = NEW.");
		res.append(Columns._ID);
		res.append(" WHERE ");
		res.append("programm_id");
		res.append(" = OLD.");
		res.append(Columns._ID);
		res.append(';');
		res.append(" UPDATE ");
		res.append(ProgrammSearchContract.TABLE_NAME);
		res.append(" SET ");
		res.append(ProgrammSearchContract.Columns.PROGRAMM_ID);
		res.append(" = NEW.");
		res.append(Columns._ID);
		res.append(" WHERE ");
		res.append(ProgrammSearchContract.Columns.PROGRAMM_ID);
		res.append(" = OLD.");
		res.append(Columns._ID);
		res.append(';');
		res.append("END");
		res.append("//");

		res.append("DROP TRIGGER IF EXISTS ");
		res.append(TABLE_NAME);
		res.append("_delete");
		res.append("//");
		res.append("CREATE TRIGGER ");
		res.append(TABLE_NAME);
		res.append("_delete AFTER DELETE ");
		res.append(" ON ");
		res.append(TABLE_NAME);
		res.append(" FOR EACH ROW BEGIN");
		res.append(" DELETE FROM ");
		res.append("programm_category_ref");
		res.append(" WHERE ");
		res.append("programm_id");
		res.append(" = OLD.");
		res.append(Columns._ID);
		res.append(';');
		res.append("DELETE FROM ");
		res.append(ProgrammSearchContract.TABLE_NAME);
		res.append(" WHERE ");
		res.append(ProgrammSearchContract.Columns.PROGRAMM_ID);
		res.append("=OLD.");
		res.append(Columns._ID);
		res.append(';');
		res.append("END");

		return res.toString();

	}

	public static Uri buildUri(long id) {

		return ContentUris.withAppendedId(CONTENT_URI, id);

	}

	/**
	 * Gives programm/channel/{channelId}; appendPath encodes the value as a single segment.
	 */
	public static Uri buildChannelUri(String channelId) {

		return CONTENT_URI.buildUpon()
			.appendPath("channel")
			.appendPath(channelId).build();

	}
	public static Uri buildChannelUri(long channelId) {

		return buildChannelUri(String.valueOf(channelId));

	}

	/**
	 * Extends the channel URI with day/{startTime}, e.g. channel 5 and start 1000 give
	 * programm/channel/5/day/1000.
	 */
	public static Uri buildChannelUri(String channelId, String startTime) {

		return buildChannelUri(channelId).buildUpon().appendPath("day")
				.appendPath(startTime).build();

	}

	public static Uri buildChannelUri(long channelId, long startTime) {

		return buildChannelUri(String.valueOf(channelId),
				String.valueOf(startTime));

	}

	public static Uri buildChannelBetweenUri(long channelId,
			long startTime, long stopTime) {

		return buildChannelBetweenUri(String.valueOf(channelId),
				String.valueOf(startTime), String.valueOf(stopTime));

	}

	/**
	 * Gives programm/channel/{channelId}/between/{startTime}/{stopTime}.
	 */
	public static Uri buildChannelBetweenUri(String channelId, String startTime,
			String stopTime) {

		return CONTENT_URI.buildUpon().appendPath(
				"channel").appendPath(channelId).appendPath(
				"between").appendPath(startTime).appendPath(stopTime).build();

	}

	public static Uri buildChannelRangeUri(long channelId) {

		return buildChannelRangeUri(String.valueOf(channelId));

	}

	/**
	 * Gives programm/channel/{channelId}/range.
	 */
	public static Uri buildChannelRangeUri(String channelId) {

		return CONTENT_URI.buildUpon().appendPath(
				"channel").appendPath(channelId).appendPath(
						"range").build();
	}

	/**
	 * Segment 0 is "programm", so only segment 1 is tested; this holds for the plain, day, between
	 * and range channel forms alike.
	 */
	public static boolean isChannelUri(Uri uri) {

		List<String> pathSegments = uri.getPathSegments();

		return pathSegments.size() > 1 &&
				"channel".equals(pathSegments.get(1));

	}

	/**
	 * Parses segment 2, e.g. programm/channel/5/day/1000 gives 5. It throws when there are fewer
	 * than three segments or the segment is not numeric.
	 */
	public static long getChannelId(Uri uri) {

		List<String> pathSegments = uri.getPathSegments();

		return Long.parseLong(pathSegments.get(2));

	}

	/**
	 * A null projection asks for all columns. A null cursor yields 0, and the cursor is closed in
	 * finally even if getCount throws.
	 */
	private static int count(ContentResolver provider, Uri uri) {
		int res = 0;
		Cursor cursor = provider.query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				res = cursor.getCount();
			} finally {
				cursor.close();
			}
		}
		return res;
	}

	/**
	 * Counts the rows returned for the channel's day URI that starts at today's midnight.
	 */
	public static int countByChannel(ContentResolver provider, long channelId) {
		// Today's midnight in the default time zone, to the millisecond.
		Calendar midnight = Calendar.getInstance();
		midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight
				.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// The six-field set leaves the current milliseconds in place, so they are cleared
		// separately, e.g. 14:35:12.345 becomes 00:00:00.000.
		midnight.set(Calendar.MILLISECOND, 0);
		return count(provider, buildChannelUri(channelId, midnight.getTimeInMillis()));
	}

	public static Uri buildFavoriteUri(long startTime) {
		return buildFavoriteUri(String.valueOf(startTime));
	}
	public static Uri buildFavoriteUri(String startTime) {
		return CONTENT_URI.buildUpon().appendPath("favorite").appendPath(startTime)
				.build();
	}
	
	public static Uri buildFavoriteBetweenUri(long startTime, long stopTime) {
		return buildFavoriteBetweenUri(String.valueOf(startTime), String.valueOf(stopTime));
	}
	public static Uri buildFavoriteBetweenUri(String startTime, String stopTime) {
		return CONTENT_URI.buildUpon().appendPath("favorite").appendPath(
							"between").appendPath(startTime).appendPath(stopTime)
							.build();
	}
	
	/**
	 * Uses the same midnight computation as countByChannel, against the favorite/{midnight} URI.
	 */
	public static int countFavorite(ContentResolver provider) {
		Calendar midnight = Calendar.getInstance();
		midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight
				.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		return count(provider, buildFavoriteUri(midnight.getTimeInMillis()));
	}
	
	/**
	 * Gives programm/favorite/now.
	 */
	public static Uri buildPlayingFavoriteUri() {
		return CONTENT_URI.buildUpon().appendPath("favorite")
				.appendPath("now").build();
	}
	
	/**
	 * The search text is a single path segment; appendPath encodes spaces and slashes so the body
	 * stays one segment.
	 */
	public static Uri buildSearchUri(String body) {
		return CONTENT_URI.buildUpon().appendPath("search").appendPath(body).build();
	}

}
