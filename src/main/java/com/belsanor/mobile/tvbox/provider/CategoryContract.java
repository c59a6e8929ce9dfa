/*
 * Describes the category table for a content provider: its column names, table-qualified names for
 * joins, URIs and MIME types, and the SQL that creates the table and its triggers. getSql hands
 * the creation script to schema setup for a fresh database. The script is several statements
 * joined by "//", and its triggers keep channel_category_ref and programm_category_ref in step
 * with category ids. The build*Uri helpers put a channel or programm id under the category URI.
 */
package com.belsanor.mobile.tvbox.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.belsanor.mobile.tvbox.Constants;

public final class CategoryContract {

	public static final String TABLE_NAME = "category";
	/**
	 * COLLATE LOCALIZED is Android's SQLite collation, which orders names by the device locale
	 * rather than by byte value. The qualified name avoids ambiguity when this table is joined.
	 */
	public static final String SORT_ORDER = Qualified.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
	
	public static final String[] PROJECTION = { Qualified._ID, Qualified.DISPLAY_NAME };
	
    public static final Uri CONTENT_URI = Uri.parse("content://" + Constants.AUTHORITY + "/" + TABLE_NAME);
    public static final Uri CONTENT_URI_NO_NOTIFICATION = CONTENT_URI.buildUpon().appendQueryParameter("notify", "false").build();	
    private static final String MIME_TYPE = "vnd." + Constants.AUTHORITY + "." + TABLE_NAME;
    /**
     * Gives vnd.android.cursor.dir/vnd.<authority>.category for a set of rows; CONTENT_TYPE_ITEM
     * uses the cursor item base type for a single row.
     */
    public static final String CONTENT_TYPE_LIST = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + MIME_TYPE;
    public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_TYPE;	

	private CategoryContract() {
	}
	
	public interface Columns extends BaseColumns {
	    public static final String DISPLAY_NAME = "_display_name";
	}

	/**
	 * Table-prefixed names such as category._id, needed where a join brings in another _id column.
	 */
	public interface Qualified {
	    public static final String _ID = TABLE_NAME + "." + Columns._ID;
	    public static final String DISPLAY_NAME = TABLE_NAME + "." + Columns.DISPLAY_NAME;
	}
	    
    /**
     * Only a database at version 0 gets a script; every other oldVersion, whatever newVersion is,
     * yields null, so this table has no upgrade step.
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

        // Statements are separated by "//" rather than ";" because the trigger bodies appended
        // below contain ";" inside BEGIN ... END.
        sb.append("DROP TABLE IF EXISTS ").append(TABLE_NAME); sb.append("//");
        sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        sb.append(Columns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append(Columns.DISPLAY_NAME).append(" TEXT,");
        // A second row with an existing display name is silently skipped instead of failing the
        // insert, so names stay unique.
        sb.append("UNIQUE (").append(Columns.DISPLAY_NAME).append(") ON CONFLICT IGNORE").append(")");
        sb.append("//");
        sb.append(getCreateTriggerSql());
		
	    return sb.toString();
	}
	
	private static String getCreateTriggerSql() {
        final StringBuilder sb = new StringBuilder();

        sb.append("DROP TRIGGER IF EXISTS ").append(TABLE_NAME).append("_update"); sb.append("//");
        // When a category _id changes, both reference tables are rewritten from OLD._id to
        // NEW._id, so their links follow the renumbered row.
        sb.append("CREATE TRIGGER ").append(TABLE_NAME).append("_update AFTER UPDATE OF ").append(Columns._ID);
        sb.append(" ON ").append(TABLE_NAME).append(" FOR EACH ROW BEGIN");
        sb.append(" UPDATE ").append(ChannelCategoryContract.TABLE_NAME);
        sb.append(" SET ").append(ChannelCategoryContract.Columns.CATEGORY_ID).append(" = NEW.").append(Columns._ID);
        sb.append(" WHERE ").append(ChannelCategoryContract.Columns.CATEGORY_ID).append(" = OLD.").append(Columns._ID).append(";");

        sb.append(" UPDATE ").append("programm_category_ref");
        sb.append(" SET ").append("category_id").append(" = NEW.").append(Columns._ID);
        sb.append(" WHERE ").append("category_id").append(" = OLD.").append(Columns._ID).append(";");
        sb.append("END");
        sb.append("//");

        sb.append("DROP TRIGGER IF EXISTS ").append(TABLE_NAME).append("_delete");
        sb.append("//");        
        // Deleting a category removes its rows from both reference tables, so no link is left
        // pointing at the removed id.
        sb.append("CREATE TRIGGER ").append(TABLE_NAME).append("_delete AFTER DELETE ");
        sb.append(" ON ").append(TABLE_NAME).append(" FOR EACH ROW BEGIN");
        sb.append(" DELETE FROM ").append(ChannelCategoryContract.TABLE_NAME);
        sb.append(" WHERE ").append(ChannelCategoryContract.Columns.CATEGORY_ID).append(" = OLD.").append(Columns._ID).append(";");
        sb.append(" DELETE FROM ").append("programm_category_ref");
        sb.append(" WHERE ").append("category_id").append(" = OLD.").append(Columns._ID).append(";");        
        sb.append("END");
        
        return sb.toString();	    
	}

    public static Uri buildChannelUri(final long channelId) {
        return buildChannelUri(String.valueOf(channelId));
    }
    
    public static Uri buildChannelUri(final String channelId) {
        return CONTENT_URI.buildUpon().appendPath(ChannelContract.TABLE_NAME).appendPath(channelId).build();
    }
    
    public static Uri buildProgrammUri(final long programmId) {
        return buildProgrammUri(String.valueOf(programmId));
    }
    
    public static Uri buildProgrammUri(final String programmId) {
        return CONTENT_URI.buildUpon().appendPath("programm").appendPath(programmId).build();
    }	
}
