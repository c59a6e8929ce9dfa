/*
 * Describes the channel_search full-text table for the content provider: its URIs, MIME types,
 * column names in three forms, projection maps for plain and channel-joined queries, and the SQL
 * that creates it. The column constants feed the projection maps, and getSql is what DbHelper
 * calls during create and upgrade.
 */
package com.belsanor.mobile.tvbox.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.belsanor.mobile.tvbox.Constants;

import java.util.HashMap;
import java.util.Map;

public final class ChannelSearchContract {
	
	public static final String TABLE_NAME = "channel_search";
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + Constants.AUTHORITY + "/" + TABLE_NAME);
	/**
	 * Same table URI with notify=false appended as a query parameter; the path is unchanged, so it
	 * addresses the same rows.
	 */
	public static final Uri CONTENT_URI_NO_NOTIFICATION = CONTENT_URI
			.buildUpon()
			.appendQueryParameter("notify", Boolean.FALSE.toString())
			.build();

	public static final String SORT_ORDER = Qualified.BODY + " COLLATE LOCALIZED ASC";

	private static final String MIME_TYPE = "vnd." + Constants.AUTHORITY + "." + TABLE_NAME;
	public static final String CONTENT_TYPE_LIST = "vnd.android.cursor.dir/" + MIME_TYPE;
	public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/" + MIME_TYPE;
	
	/**
	 * The LEFT JOIN keeps search rows whose channel_id matches no channel row; their channel
	 * columns come back null.
	 */
	public static final String JOIN_CHANNELS = TABLE_NAME + " LEFT JOIN channel ON (" + Qualified.CHANNEL_ID + " = channel._id)";
	
	public interface Columns extends BaseColumns {
		String BODY = "body";
		String CHANNEL_ID = "channel_id";
	}
	
	/**
	 * Names are the table-prefixed aliases a cursor exposes, e.g. channel_search_body, while
	 * Qualified gives table.column forms for use inside SQL, e.g. channel_search.body.
	 */
	public interface Names {
		String _ID = TABLE_NAME + "_" + Columns._ID;
		String BODY = TABLE_NAME + "_" + Columns.BODY;
		String CHANNEL_ID = TABLE_NAME + "_" + Columns.CHANNEL_ID;
	}
	
	public interface Qualified {
		String _ID = TABLE_NAME + "." + Columns._ID;
		String BODY = TABLE_NAME + "." + Columns.BODY;
		String CHANNEL_ID = TABLE_NAME + "." + Columns.CHANNEL_ID;
	}
	
	public static final String[] PROJECTION = {
		BaseColumns._ID,
		Names._ID,
        Names.BODY,
        Names.CHANNEL_ID,
	};
	
	public static final Map<String, String> PROJECTION_MAP = new HashMap<String, String>();
	
	static {
		// The plain _id key maps to the qualified column with no alias, while other keys map e.g.
		// channel_search_body to "channel_search.body AS channel_search_body".
		PROJECTION_MAP.put(BaseColumns._ID,
				Qualified._ID);
		PROJECTION_MAP.put(Names._ID,
				Qualified._ID + " AS "
				+ Names._ID);
		PROJECTION_MAP.put(Names.BODY,
				Qualified.BODY + " AS "
				+ Names.BODY);
		PROJECTION_MAP.put(Names.CHANNEL_ID,
				Qualified.CHANNEL_ID + " AS "
				+ Names.CHANNEL_ID);
	}
	
	public static final String[] JOIN_PROJECTION = {
		BaseColumns._ID,
		Names._ID,
		"channel__id",
		"channel__display_name",
		"channel_is_favorite",
		"channel_local_time_shift",
		"channel_selected_local_time_shift",
		"channel_global_time_shift",
	};
	
	public static final Map<String, String> JOIN_PROJECTION_MAP = new HashMap<String, String>();
	
	static {
		// Order matters: _id is removed after each putAll, so neither map's _id entry survives,
		// then rebound to channel_search._id, so the joined _id is the search row's id even though
		// ChannelContract's map is merged last.
		JOIN_PROJECTION_MAP.putAll(PROJECTION_MAP);
		JOIN_PROJECTION_MAP.remove(BaseColumns._ID);
		JOIN_PROJECTION_MAP.putAll(ChannelContract.PROJECTION_MAP);
		JOIN_PROJECTION_MAP.remove(BaseColumns._ID);
		JOIN_PROJECTION_MAP.put(BaseColumns._ID, Qualified._ID);
	}
	
	private ChannelSearchContract() {}
	
	public static String getSql(int oldVersion, int newVersion) {
		String sql = null;
		
		// Only a fresh build (oldVersion 0) gets SQL; any other step returns null, which DbHelper
		// skips, so upgrading from 1 to 2 leaves this table untouched.
		if (oldVersion == 0) {
			sql = getCreateSql();
		}
		
		return sql;
	}

	public static String getCreateSql() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("DROP TABLE IF EXISTS " + TABLE_NAME);
		// statements are separated by "//" and executed one by one in DbHelper
		builder.append("//");
		
		builder.append("CREATE VIRTUAL TABLE " + TABLE_NAME + " USING fts3(");
		
		builder.append(Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
		builder.append(Columns.BODY + " TEXT COLLATE LOCALIZED NOT NULL,");
		
		builder.append(Columns.CHANNEL_ID + " INTEGER NOT NULL"
				+ " REFERENCES channel(_id)"
				+ " UNIQUE"
			+ " ON CONFLICT REPLACE,");
		
		// The Porter tokenizer stems words, so a MATCH on a word also finds its inflected forms.
		builder.append("tokenize=porter)");
		
		return builder.toString();
	}
	
}
