/*
 * Describes the channel table for a content provider and the URIs that reach channels by id, by
 * category, as favourites or by search. Besides the schema, it defines three sets of column names:
 * bare names, table-qualified names and underscore aliases. PROJECTION_MAP ties the aliases to
 * qualified expressions, so joined queries return distinct column names. The creation script also
 * installs triggers that carry id changes and deletions to dependent tables and move programm
 * start and stop times when a channel's shifts or its local-versus-global flag change.
 * queryFavorite and queryNumFavorites read the favourite URI through a ContentResolver.
 */
package com.belsanor.mobile.tvbox.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.DateUtils;

import com.belsanor.mobile.tvbox.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChannelContract {

	public static final String TABLE_NAME = "channel";	
	/**
	 * Sorts by display name using the device locale's collation.
	 */
	public static final String SORT_ORDER = Qualified.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
	
	/**
	 * Lists the plain _id first because Android cursor adapters need a column of that name. The
	 * rest are aliases such as channel__id (table name, "_", then "_id"), each resolved through
	 * PROJECTION_MAP.
	 */
	public static final String[] PROJECTION = {
	    Columns._ID, Names._ID, Names.DISPLAY_NAME, Names.IS_FAVORITE, 
	    Names.LOCAL_TIME_SHIFT, Names.SELECTED_LOCAL_TIME_SHIFT, Names.GLOBAL_TIME_SHIFT, 
	    };

    /**
     * Maps each column name a caller may request to the SQL expression that produces it, e.g.
     * channel_is_favorite to "channel.is_favorite AS channel_is_favorite". _id maps to channel._id
     * with no alias, so the result keeps a column named _id.
     */
    public static final Map<String, String> PROJECTION_MAP;    
    static {
        PROJECTION_MAP = new HashMap<String, String>();
        PROJECTION_MAP.put(Columns._ID, Qualified._ID);
        PROJECTION_MAP.put(Names._ID, Qualified._ID + " AS " + Names._ID);
        PROJECTION_MAP.put(Names.DISPLAY_NAME, Qualified.DISPLAY_NAME + " AS " + Names.DISPLAY_NAME);
        PROJECTION_MAP.put(Names.IS_FAVORITE, Qualified.IS_FAVORITE + " AS " + Names.IS_FAVORITE);
        PROJECTION_MAP.put(Names.LOCAL_TIME_SHIFT, Qualified.LOCAL_TIME_SHIFT + " AS " + Names.LOCAL_TIME_SHIFT);
        PROJECTION_MAP.put(Names.GLOBAL_TIME_SHIFT, Qualified.GLOBAL_TIME_SHIFT + " AS " + Names.GLOBAL_TIME_SHIFT);
        PROJECTION_MAP.put(Names.SELECTED_LOCAL_TIME_SHIFT, Qualified.SELECTED_LOCAL_TIME_SHIFT + " AS " + Names.SELECTED_LOCAL_TIME_SHIFT);
    }	
	
    public static final Uri CONTENT_URI = Uri.parse("content://" + Constants.AUTHORITY + "/" + TABLE_NAME);
    public static final Uri CONTENT_URI_NO_NOTIFICATION = CONTENT_URI.buildUpon().appendQueryParameter("notify", "false").build(); 
    private static final String MIME_TYPE = "vnd." + Constants.AUTHORITY + "." + TABLE_NAME;
    public static final String CONTENT_TYPE_LIST = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + MIME_TYPE;
    public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + MIME_TYPE;    
	
    private ChannelContract() {
    }

	public interface Columns extends BaseColumns {
	    public static final String DISPLAY_NAME = "_display_name";
	    public static final String IS_FAVORITE = "is_favorite";
        public static final String LOCAL_TIME_SHIFT = "local_time_shift";
        public static final String SELECTED_LOCAL_TIME_SHIFT = "selected_local_time_shift";
        public static final String GLOBAL_TIME_SHIFT = "global_time_shift";
	}
	
	public interface Qualified {
        public static final String _ID = TABLE_NAME + "." + Columns._ID;	    
	    public static final String DISPLAY_NAME = TABLE_NAME + "." + Columns.DISPLAY_NAME;
	    public static final String IS_FAVORITE = TABLE_NAME + "." + Columns.IS_FAVORITE;
	    public static final String LOCAL_TIME_SHIFT = TABLE_NAME + "." + Columns.LOCAL_TIME_SHIFT;
	    public static final String SELECTED_LOCAL_TIME_SHIFT = TABLE_NAME + "." + Columns.SELECTED_LOCAL_TIME_SHIFT;
        public static final String GLOBAL_TIME_SHIFT = TABLE_NAME + "." + Columns.GLOBAL_TIME_SHIFT;
	}
	
	/**
	 * Aliases are built as table name, "_", column name, so _id becomes channel__id with two
	 * underscores. ChannelProgrammContract's view uses the same aliases.
	 */
	public interface Names {
	    public static final String _ID = TABLE_NAME + "_" + Columns._ID;	    
	    public static final String DISPLAY_NAME = TABLE_NAME + "_" + Columns.DISPLAY_NAME;
        public static final String IS_FAVORITE = TABLE_NAME + "_" + Columns.IS_FAVORITE;
        public static final String LOCAL_TIME_SHIFT = TABLE_NAME + "_" + Columns.LOCAL_TIME_SHIFT;
        public static final String SELECTED_LOCAL_TIME_SHIFT = TABLE_NAME + "_" + Columns.SELECTED_LOCAL_TIME_SHIFT;
        public static final String GLOBAL_TIME_SHIFT = TABLE_NAME + "_" + Columns.GLOBAL_TIME_SHIFT;
	}	
	
    /**
     * Creation script only for oldVersion 0; null for every other version.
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

        // A series of statements separated by "//", since trigger bodies contain ";". It creates
        // the table, its is_favorite index and the triggers.
        sb.append("DROP TABLE IF EXISTS ").append(TABLE_NAME); sb.append("//");
        sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        // Ids come from the caller, not from AUTOINCREMENT. Inserting an id that already exists is
        // skipped instead of failing, and so is a second row with the same display name.
        sb.append(Columns._ID).append(" INTEGER PRIMARY KEY ON CONFLICT IGNORE,");
        sb.append(Columns.DISPLAY_NAME).append(" TEXT,");
        sb.append(Columns.IS_FAVORITE).append(" INTEGER,");
        // NOT NULL DEFAULT 0 keeps the shift columns numeric. The triggers below compute with
        // them, and any NULL operand would turn start_time and stop_time into NULL.
        sb.append(Columns.LOCAL_TIME_SHIFT).append(" INTEGER NOT NULL DEFAULT 0,");
        sb.append(Columns.GLOBAL_TIME_SHIFT).append(" INTEGER NOT NULL DEFAULT 0,");
        sb.append(Columns.SELECTED_LOCAL_TIME_SHIFT).append(" INTEGER NOT NULL DEFAULT 0,");
        sb.append("UNIQUE (").append(Columns.DISPLAY_NAME).append(") ON CONFLICT IGNORE").append(")"); 
        sb.append("//");
        sb.append("CREATE INDEX ").append(TABLE_NAME).append("_").append(Columns.IS_FAVORITE);
        sb.append(" ON ").append(TABLE_NAME).append(" (").append(Columns.IS_FAVORITE).append(")");
        sb.append("//");
        sb.append(getCreateTriggerSql());

        return sb.toString();       
    }
	
    // Time shifts are stored in hours; DateUtils.HOUR_IN_MILLIS converts them to milliseconds.
    private static String getCreateTriggerSql() {
        final StringBuilder sb = new StringBuilder();

        sb.append("DROP TRIGGER IF EXISTS ").append(TABLE_NAME).append("_update_").append(Columns._ID);
        sb.append("//");
        // An _id change is carried to channel_category_ref, programm and channel_search; each
        // rewrites channel_id from OLD._id to NEW._id, so dependent rows follow the channel.
        sb.append("CREATE TRIGGER ").append(TABLE_NAME).append("_update_").append(Columns._ID);
        sb.append(" AFTER UPDATE OF ").append(Columns._ID);
        sb.append(" ON ").append(TABLE_NAME).append(" FOR EACH ROW BEGIN");
        sb.append(" UPDATE ").append(ChannelCategoryContract.TABLE_NAME);
        sb.append(" SET ").append(ChannelCategoryContract.Columns.CHANNEL_ID).append(" = NEW.").append(Columns._ID);
        sb.append(" WHERE ").append(ChannelCategoryContract.Columns.CHANNEL_ID).append(" = OLD.").append(Columns._ID).append(";");

        sb.append(" UPDATE ").append("programm");
        sb.append(" SET ").append("channel_id").append(" = NEW.").append(Columns._ID);
        sb.append(" WHERE ").append("channel_id").append(" = OLD.").append(Columns._ID).append(";");

        sb.append(" UPDATE ").append("channel_search");
        sb.append(" SET ").append("channel_id").append(" = NEW.").append(Columns._ID);
        sb.append(" WHERE ").append("channel_id").append(" = OLD.").append(Columns._ID).append(";");
        sb.append("END");
        sb.append("//");
        
        sb.append("DROP TRIGGER IF EXISTS ").append(TABLE_NAME).append("_update_").append(Columns.LOCAL_TIME_SHIFT);
        sb.append("//");
        // A local shift change moves the channel's programm times by the difference in hours, but
        // only when the flag was already 1 before the update. Example: a shift from 2 to 3 adds (3
        // - 2) * 3600000 = 3600000 ms to start_time and stop_time.
        sb.append("CREATE TRIGGER ").append(TABLE_NAME).append("_update_").append(Columns.LOCAL_TIME_SHIFT);
        sb.append(" AFTER UPDATE OF ").append(Columns.LOCAL_TIME_SHIFT);
        sb.append(" ON ").append(TABLE_NAME).append(" FOR EACH ROW BEGIN");
        sb.append(" UPDATE ").append("programm");
        // Only the hour difference is added, on top of times that already include the old shift;
        // rewriting the same value adds 0.
        sb.append(" SET ").append("start_time").append(" = ").append("start_time").append(" + (NEW.").append(Columns.LOCAL_TIME_SHIFT).append(" - OLD.").append(Columns.LOCAL_TIME_SHIFT).append(") * ").append(DateUtils.HOUR_IN_MILLIS);
        sb.append(", ").append("stop_time").append(" = ").append("stop_time").append(" + (NEW.").append(Columns.LOCAL_TIME_SHIFT).append(" - OLD.").append(Columns.LOCAL_TIME_SHIFT).append(") * ").append(DateUtils.HOUR_IN_MILLIS);
        sb.append(" WHERE ").append("channel_id").append(" = NEW.").append(Columns._ID);
        // The flag is read from OLD, so an update that writes this shift together with a 0 to 1
        // flag change is left to the _ts trigger.
        sb.append(" AND ").append(" OLD.").append(Columns.SELECTED_LOCAL_TIME_SHIFT).append(" = 1 ").append(";");
        sb.append("END");
        sb.append("//");
        
        sb.append("DROP TRIGGER IF EXISTS ").append(TABLE_NAME).append("_update_").append(Columns.GLOBAL_TIME_SHIFT);
        sb.append("//");
        // Mirror of the local trigger: a global shift change moves times only when the flag was 0,
        // that is, while the global shift was the one applied. Example: a global shift from 1 to
        // -1 adds -2 * 3600000 = -7200000 ms.
        sb.append("CREATE TRIGGER ").append(TABLE_NAME).append("_update_").append(Columns.GLOBAL_TIME_SHIFT);
        sb.append(" AFTER UPDATE OF ").append(Columns.GLOBAL_TIME_SHIFT);
        sb.append(" ON ").append(TABLE_NAME).append(" FOR EACH ROW BEGIN");
        sb.append(" UPDATE ").append("programm");
        sb.append(" SET ").append("start_time").append(" = ").append("start_time").append(" + (NEW.").append(Columns.GLOBAL_TIME_SHIFT).append(" - OLD.").append(Columns.GLOBAL_TIME_SHIFT).append(") * ").append(DateUtils.HOUR_IN_MILLIS);
        sb.append(", ").append("stop_time").append(" = ").append("stop_time").append(" + (NEW.").append(Columns.GLOBAL_TIME_SHIFT).append(" - OLD.").append(Columns.GLOBAL_TIME_SHIFT).append(") * ").append(DateUtils.HOUR_IN_MILLIS);
        sb.append(" WHERE ").append("channel_id").append(" = NEW.").append(Columns._ID);
        sb.append(" AND ").append(" OLD.").append(Columns.SELECTED_LOCAL_TIME_SHIFT).append(" = 0 ").append(";");
        sb.append("END");
        sb.append("//");       
        
        sb.append("DROP TRIGGER IF EXISTS ").append(TABLE_NAME).append("_update_").append(Columns.SELECTED_LOCAL_TIME_SHIFT).append("_ts");
        sb.append("//");
        // A flag change from 0 to 1 swaps the applied shift: the old global shift is taken off and
        // the new local shift is put on. Example: global 1 and new local 3 give start_time -
        // 3600000 + 10800000, a net +7200000 ms.
        sb.append("CREATE TRIGGER ").append(TABLE_NAME).append("_update_").append(Columns.SELECTED_LOCAL_TIME_SHIFT).append("_ts");
        sb.append(" AFTER UPDATE OF ").append(Columns.SELECTED_LOCAL_TIME_SHIFT);
        sb.append(" ON ").append(TABLE_NAME).append(" FOR EACH ROW BEGIN");
        sb.append(" UPDATE ").append("programm");
        sb.append(" SET ").append("start_time").append(" = ").append("start_time").append(" - OLD.").append(Columns.GLOBAL_TIME_SHIFT).append("  * ").append(DateUtils.HOUR_IN_MILLIS).append(" + NEW.").append(Columns.LOCAL_TIME_SHIFT).append(" * ").append(DateUtils.HOUR_IN_MILLIS);
        sb.append(", ").append("stop_time").append(" = ").append("stop_time").append(" - OLD.").append(Columns.GLOBAL_TIME_SHIFT).append("  * ").append(DateUtils.HOUR_IN_MILLIS).append(" + NEW.").append(Columns.LOCAL_TIME_SHIFT).append(" * ").append(DateUtils.HOUR_IN_MILLIS);
        sb.append(" WHERE ").append("channel_id").append(" = NEW.").append(Columns._ID);
        // The _ts and _gts triggers fire whenever the flag is written, changed or not (a whole
        // channel row is written at once), so the OLD and NEW flag values let each update rows only
        // on its own change. The local shift is the NEW one, written together with the flag.
        sb.append(" AND ").append(" OLD.").append(Columns.SELECTED_LOCAL_TIME_SHIFT).append(" = 0 ");
        sb.append(" AND ").append(" NEW.").append(Columns.SELECTED_LOCAL_TIME_SHIFT).append(" = 1 ").append(";");
        sb.append("END");
        sb.append("//");       
        
        sb.append("DROP TRIGGER IF EXISTS ").append(TABLE_NAME).append("_update_").append(Columns.SELECTED_LOCAL_TIME_SHIFT).append("_gts");
        sb.append("//");
        sb.append("CREATE TRIGGER ").append(TABLE_NAME).append("_update_").append(Columns.SELECTED_LOCAL_TIME_SHIFT).append("_gts");
        sb.append(" AFTER UPDATE OF ").append(Columns.SELECTED_LOCAL_TIME_SHIFT);
        sb.append(" ON ").append(TABLE_NAME).append(" FOR EACH ROW BEGIN");
        sb.append(" UPDATE ").append("programm");
        // Example: new local 3 and old global 1 give start_time - 10800000 + 3600000, a net
        // -7200000 ms.
        sb.append(" SET ").append("start_time").append(" = ").append("start_time").append(" - NEW.").append(Columns.LOCAL_TIME_SHIFT).append("  * ").append(DateUtils.HOUR_IN_MILLIS).append(" + OLD.").append(Columns.GLOBAL_TIME_SHIFT).append(" * ").append(DateUtils.HOUR_IN_MILLIS);
        sb.append(", ").append("stop_time").append(" = ").append("stop_time").append(" - NEW.").append(Columns.LOCAL_TIME_SHIFT).append("  * ").append(DateUtils.HOUR_IN_MILLIS).append(" + OLD.").append(Columns.GLOBAL_TIME_SHIFT).append(" * ").append(DateUtils.HOUR_IN_MILLIS);
        sb.append(" WHERE ").append("channel_id").append(" = NEW.").append(Columns._ID);
        // Flag 1 to 0: the reverse swap, removing the local shift and applying the global one. It is
        // the NEW local shift, as the local trigger moves times by a change written with the flag.
        sb.append(" AND ").append(" OLD.").append(Columns.SELECTED_LOCAL_TIME_SHIFT).append(" = 1 ");
        sb.append(" AND ").append(" NEW.").append(Columns.SELECTED_LOCAL_TIME_SHIFT).append(" = 0 ").append(";");
        sb.append("END");
        sb.append("//");        
        
        sb.append("DROP TRIGGER IF EXISTS ").append(TABLE_NAME).append("_delete"); 
        sb.append("//");        
        // Deleting a channel deletes its category links, programm rows and channel_search rows, so
        // none are left referencing the removed id.
        sb.append("CREATE TRIGGER ").append(TABLE_NAME).append("_delete AFTER DELETE ");
        sb.append(" ON ").append(TABLE_NAME).append(" FOR EACH ROW BEGIN");
        sb.append(" DELETE FROM ").append(ChannelCategoryContract.TABLE_NAME);
        sb.append(" WHERE ").append(ChannelCategoryContract.Columns.CHANNEL_ID).append(" = OLD.").append(Columns._ID).append(";");

        sb.append(" DELETE FROM ").append("programm");
        sb.append(" WHERE ").append("channel_id").append(" = OLD.").append(Columns._ID).append(";");
        
        sb.append("DELETE FROM ").append("channel_search");
        sb.append(" WHERE ").append("channel_id").append("=OLD.").append(Columns._ID).append(";");
        
        sb.append("END;");
        
        return sb.toString();       
    }
	
    public static Uri buildUri(final long channelId) {
        return ContentUris.withAppendedId(CONTENT_URI, channelId);
    }

    public static Uri buildCategoryUri(final long categoryId) {
        return buildCategoryUri(String.valueOf(categoryId));
    }
    
    public static Uri buildCategoryUri(final String categoryId) {
        // Gives channel/category/<id> under the authority; isCategoryUri and getCategoryId read
        // this same layout back.
        return CONTENT_URI.buildUpon().appendPath(CategoryContract.TABLE_NAME).appendPath(categoryId).build();
    }
    
    /**
     * Checks only that the second path segment is "category"; it checks neither the first segment
     * nor whether an id follows.
     */
    public static boolean isCategoryUri(final Uri uri) {
        final List<String> segments = uri.getPathSegments();
        return (segments.size() > 1 && CategoryContract.TABLE_NAME.equals(segments.get(1)));
    }
    
    /**
     * Reads the third path segment, so the URI must have the channel/category/<id> shape. A
     * shorter path throws IndexOutOfBoundsException, and a non-numeric id throws
     * NumberFormatException.
     */
    public static long getCategoryId(final Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(2));
    }
    
    public static Uri buildFavoriteUri() {
        return CONTENT_URI.buildUpon().appendPath("favorite").build();
    }

    public static boolean isFavoriteUri(final Uri uri) {
        final List<String> segments = uri.getPathSegments();
        // True for channel/favorite. Like isCategoryUri, it inspects only segment 1, so longer
        // paths such as channel/favorite/x also match.
        return (segments.size() > 1 && "favorite".equals(segments.get(1)));
    }    
    
    public static Cursor queryFavorite(final ContentResolver resolver) {
        // No selection, arguments or sort order are passed; which rows count as favourites is left
        // to whatever serves the favorite URI.
        return resolver.query(buildFavoriteUri(), PROJECTION, null, null, null);
    }
    
    /**
     * Counts favourite rows and returns 0 when the resolver gives a null cursor; the finally block
     * closes the cursor even if getCount throws.
     */
    public static int queryNumFavorites(final ContentResolver resolver) {
        int numFavorites = 0;
        Cursor cursor = queryFavorite(resolver);
        if (cursor == null) {
            return 0;
        }        
        try {
            numFavorites = cursor.getCount();
        } finally {
            cursor.close();
        }
        return numFavorites;
    }
    
    public static Uri buildSearchUri(final String query) {
        // appendPath encodes the query, so text with "/" or spaces stays one path segment;
        // "news/24" becomes search/news%2F24.
        return CONTENT_URI.buildUpon().appendPath("search").appendPath(query).build();
    }
}
