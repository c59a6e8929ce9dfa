/*
 * Describes channel_category_ref, the link table that pairs channels with categories: its column
 * names, qualified names, two ready-made join clauses, URIs, MIME types and creation SQL. It
 * creates no triggers of its own; the channel and category triggers rewrite or delete its rows
 * when those tables change.
 */
package com.belsanor.mobile.tvbox.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.belsanor.mobile.tvbox.Constants;

public final class ChannelCategoryContract {

	public static final String TABLE_NAME = "channel_category_ref";

	/**
	 * Inner join, so a link whose channel_id matches no channel row drops out. Yields
	 * "channel_category_ref JOIN channel ON channel_category_ref.channel_id =channel._id".
	 */
	public static final String JOIN_CHANNELS = new StringBuilder(TABLE_NAME)
												    .append(" JOIN ").append(ChannelContract.TABLE_NAME)
												    .append(" ON ")
												    .append(Qualified.CHANNEL_ID).append(" =").append(ChannelContract.Qualified._ID)
												    .toString();
	
	/**
	 * Left outer join: every link row stays, with null category columns when its category_id
	 * matches no category.
	 */
	public static final String JOIN_CATEGORIES = new StringBuilder(TABLE_NAME)
                                                    .append(" LEFT OUTER JOIN ").append(CategoryContract.TABLE_NAME)
                                                    .append(" ON ")
                                                    .append(Qualified.CATEGORY_ID).append(" =").append(CategoryContract.Qualified._ID)
                                                    .toString();
	
    public static final Uri CONTENT_URI = Uri.parse("content://" + Constants.AUTHORITY + "/" + TABLE_NAME);
    public static final Uri CONTENT_URI_NO_NOTIFICATION = CONTENT_URI.buildUpon().appendQueryParameter("notify", "false").build();	
    private static final String MIME_TYPE = "vnd." + Constants.AUTHORITY + "." + TABLE_NAME;
    public static final String CONTENT_TYPE_LIST = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + MIME_TYPE;
    public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_TYPE;  
	
	private ChannelCategoryContract() {
	}
	
	public interface Columns extends BaseColumns {
	    public static final String CHANNEL_ID = "channel_id";
	    public static final String CATEGORY_ID = "category_id";
	}
	
	public interface Qualified {
	    public static final String _ID = TABLE_NAME + "." + Columns._ID;
	    public static final String CHANNEL_ID = TABLE_NAME + "." + Columns.CHANNEL_ID;
	    public static final String CATEGORY_ID = TABLE_NAME + "." + Columns.CATEGORY_ID;
	}

    /**
     * Returns the create script only for oldVersion 0; otherwise null.
     */
    public static String getSql(final int oldVersion, final int newVersion) {
        if (oldVersion == 0) {
            return getCreateSql();
        } else {
            return null;
        }
    } 
	
	public static String getCreateSql() {
		final StringBuilder sb = new StringBuilder();

		// Two statements, drop then create, separated by "//".
		sb.append("DROP TABLE IF EXISTS ").append(TABLE_NAME); sb.append("//");
        sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		sb.append(Columns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(Columns.CHANNEL_ID).append(" INTEGER,");
		sb.append(Columns.CATEGORY_ID).append(" INTEGER,");
        // The same channel and category pair is stored once; a repeat insert is ignored rather
        // than raising an error.
        sb.append("UNIQUE (").append(Columns.CHANNEL_ID).append(",").append(Columns.CATEGORY_ID).append(") ON CONFLICT IGNORE").append(")");
		
	    return sb.toString();
	}
}
