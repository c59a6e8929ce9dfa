/*
 * Defines the full-text search table, which holds a text body for each programm row, along with
 * its column names, projection maps and URIs. getCreateSql builds an fts3 virtual table.
 * JOIN_TABLE_NAME and JOIN_PROJECTION_MAP let one query return each search hit together with its
 * programm and channel fields. The triggers created by ProgrammContract rewrite or delete rows
 * here when programm ids change or programm rows are removed.
 */
package com.belsanor.mobile.tvbox.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.belsanor.mobile.tvbox.Constants;

import java.util.HashMap;
import java.util.Map;

public final class ProgrammSearchContract {

	public final static String TABLE_NAME = "programm_search";

	public interface Columns extends BaseColumns {

		public final static String PROGRAMM_ID = "programm_id";
		public final static String BODY = "body";

	}

	public interface Qualified {

		public final static String _ID = TABLE_NAME + '.' + Columns._ID;
		public final static String PROGRAMM_ID = TABLE_NAME + '.' +
				Columns.PROGRAMM_ID;
		public final static String BODY = TABLE_NAME + '.' + Columns.BODY;

	}

	public interface Names {

		public final static String _ID = TABLE_NAME +
				'_' + Columns._ID;
		public final static String PROGRAMM_ID = TABLE_NAME +
				'_' + Columns.PROGRAMM_ID;
		public final static String BODY = TABLE_NAME +
				'_' + Columns.BODY;

	}

	/**
	 * Chains search row to programm by programm_id, then programm to channel by channel_id; LEFT
	 * JOINs keep hits whose programm or channel is missing, with nulls in those columns.
	 */
	public final static String JOIN_TABLE_NAME = TABLE_NAME + " LEFT JOIN " +
		ProgrammContract.TABLE_NAME + " ON " + Qualified.PROGRAMM_ID + " = " +
		ProgrammContract.Qualified._ID + " LEFT JOIN " +
		"channel" + " ON " +
		ProgrammContract.Qualified.CHANNEL_ID + " =" +
		"channel._id";

	/**
	 * Maps aliases to expressions, e.g. "programm_search_body" to "programm_search.body AS
	 * programm_search_body".
	 */
	public final static Map<String, String> PROJECTION_MAP =
		new HashMap<String, String>();

	static {

		PROJECTION_MAP.put(Columns._ID, Qualified._ID);
		PROJECTION_MAP.put(Names._ID, Qualified._ID + " AS " +
				Names._ID);
		PROJECTION_MAP.put(Names.BODY, Qualified.BODY + " AS " +
				Names.BODY);
		PROJECTION_MAP.put(Names.PROGRAMM_ID, Qualified.PROGRAMM_ID + " AS " +
				Names.PROGRAMM_ID);

	}

	/**
	 * Mixes aliases from all three tables, plus a bare _id for cursor adapters.
	 */
	public final static String[] JOIN_PROJECTION = {
		Columns._ID,
		Names._ID,
		ProgrammContract.Names._ID,
		ProgrammContract.Names.DISPLAY_NAME,
		ProgrammContract.Names.START_TIME,
		ProgrammContract.Names.STOP_TIME,
		ProgrammContract.Names.CHANNEL_ID,
		ProgrammContract.Names.DESCRIPTION,
		"channel__id",
		"channel__display_name",
		"channel_is_favorite",
		Names.BODY,
	};

	public final static Map<String, String> JOIN_PROJECTION_MAP =
		new HashMap<String, String>();
	
	static {

		// The three maps merge in order, so later maps win on shared keys. Each _id is dropped
		// after its merge, and _id is finally bound to programm_search._id.
		JOIN_PROJECTION_MAP.putAll(PROJECTION_MAP);
		JOIN_PROJECTION_MAP.remove(Columns._ID);
		JOIN_PROJECTION_MAP.putAll(ProgrammContract.PROJECTION_MAP);
		JOIN_PROJECTION_MAP.remove(Columns._ID);
		JOIN_PROJECTION_MAP.putAll(ChannelContract.PROJECTION_MAP);
		JOIN_PROJECTION_MAP.remove(Columns._ID);
		JOIN_PROJECTION_MAP.put(Columns._ID, Qualified._ID);

	}

	public static final Uri CONTENT_URI =
			Uri.parse(ContentResolver.SCHEME_CONTENT + "://" +
					Constants.AUTHORITY + '/' + TABLE_NAME);
	
	/**
	 * The content URI with notify=false appended.
	 */
	public static final Uri CONTENT_URI_NO_NOTIFICATION =
			CONTENT_URI.buildUpon().appendQueryParameter(
					"notify", String.valueOf(false)).build();

	private static final String MIME_TYPE =
			"vnd." + Constants.AUTHORITY + '.' + TABLE_NAME;
	
	public static final String CONTENT_TYPE_LIST =
			ContentResolver.CURSOR_DIR_BASE_TYPE + '/' + MIME_TYPE;
	public static final String CONTENT_TYPE_ITEM =
			ContentResolver.CURSOR_ITEM_BASE_TYPE + '/' + MIME_TYPE;

	private ProgrammSearchContract() { }

	/**
	 * Only oldVersion 0 gets SQL; every other version pair returns null.
	 */
	public static String getSql(int oldVersion, int newVersion) {
		
		String res = null;
		if (oldVersion == 0) {
			res = getCreateSql();
		}
		return res;
	}

	/**
	 * Drops the table and then creates it; the create is the last statement, so it has no trailing
	 * "//".
	 */
	public static String getCreateSql() {

		StringBuilder res = new StringBuilder();
		
		// create search table
		res.append("DROP TABLE IF EXISTS ");
		res.append(TABLE_NAME);
		res.append("//");

		res.append("CREATE VIRTUAL TABLE ");
		res.append(TABLE_NAME);
		res.append(" USING fts3(");
		res.append(Columns._ID);
		res.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		res.append(Columns.BODY);
		res.append(" TEXT COLLATE LOCALIZED NOT NULL,");
		res.append(Columns.PROGRAMM_ID);
		res.append(" INTEGER NOT NULL REFERENCES ");
		res.append(ProgrammContract.TABLE_NAME);
		res.append('(');
		res.append(ProgrammContract.Columns._ID);
		res.append(") UNIQUE ON CONFLICT REPLACE,");
		// tokenize=porter selects SQLite's Porter stemming tokenizer, so searches match word stems
		// as well as exact words.
		res.append("tokenize=porter)");

		return res.toString();
		
	}

}
