/*
 * Defines the names, URIs, MIME types, category join and create SQL for the link table that pairs
 * a programm id with a category id. DbProvider registers TABLE_NAME as a URI and uses
 * JOIN_CATEGORIES to list a program's categories. CONTENT_URI_NO_NOTIFICATION appends
 * notify=false, so writes through it skip change notifications.
 */
package com.belsanor.mobile.tvbox.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.belsanor.mobile.tvbox.Constants;

public final class ProgrammCategoryContract {

    public static final String TABLE_NAME = "programm_category_ref";

    public static final Uri CONTENT_URI = Uri.parse("content://" + Constants.AUTHORITY + "/" + TABLE_NAME);

    public static final Uri CONTENT_URI_NO_NOTIFICATION = CONTENT_URI.buildUpon()
            .appendQueryParameter(DbProvider.PARAMETER_NOTIFY, "false").build();

    private ProgrammCategoryContract() {}

    public interface Columns extends BaseColumns {
        public static final String PROGRAMM_ID = "programm_id";
        public static final String CATEGORY_ID = "category_id";
    }

    public interface Qualified {
        public static final String _ID = "programm_category_ref._id";
        public static final String PROGRAMM_ID = "programm_category_ref.programm_id";
        public static final String CATEGORY_ID = "programm_category_ref.category_id";
    }

    private static final String MIME_TYPE = "vnd." + Constants.AUTHORITY + "." + TABLE_NAME;

    public static final String CONTENT_TYPE_LIST = "vnd.android.cursor.dir/" + MIME_TYPE;
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/" + MIME_TYPE;

    /**
     * JOINS
     */

    public static final String JOIN_CATEGORIES =
            TABLE_NAME + " LEFT OUTER JOIN " + "category"
                    + " ON " + Qualified.CATEGORY_ID + " =" + "category._id";

    /**
     * Returns the create script only when oldVersion is 0; every upgrade gets null, meaning no
     * statements for this table.
     */
    public static String getSql(final int oldVersion, final int newVersion) {
        return (oldVersion == 0) ? getCreateSql(): null;
    }

    public static String getCreateSql() {
        final StringBuilder builder = new StringBuilder();

        // Holds a drop statement and a create statement separated by the "//" marker, so each can
        // be run on its own.
        builder.append("DROP TABLE IF EXISTS").append(" ").append(TABLE_NAME);
        builder.append("//");
        builder.append("CREATE TABLE").append(" ").append(TABLE_NAME).append(" (");
        builder.append(Columns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(Columns.PROGRAMM_ID).append(" INTEGER")
                .append(" REFERENCES ").append("programm").append("(")
                .append("_id").append("),");
        builder.append(Columns.CATEGORY_ID).append(" INTEGER")
                .append(" REFERENCES ").append("category").append("(")
                .append("_id").append("),");
        // A duplicate programm_id and category_id pair is normally ignored. An insert through
        // DbProvider.insert uses replaceOrThrow, whose REPLACE overrides this ON CONFLICT IGNORE
        // and swaps in a new row.
        builder.append("UNIQUE (").append(Columns.PROGRAMM_ID).append(",")
                .append(Columns.CATEGORY_ID).append(") ON CONFLICT IGNORE");
        builder.append(");");
        return builder.toString();
    }

}
