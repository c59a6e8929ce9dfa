/*
 * Opens the app database and builds or upgrades its schema by asking each contract class in turn
 * for the SQL of a version step and running it. Creation is routed through onUpgrade from version
 * 0, so one path serves both.
 */
package com.belsanor.mobile.tvbox.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.belsanor.mobile.tvbox.Constants;

public class DbHelper extends SQLiteOpenHelper {
	
	public DbHelper(Context context) {
		super(
			context, 
			Constants.DATABASE_NAME, 
			null, 
			Constants.DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		Log.i(Constants.TAG, "Bootstrapping database");
		// Version 0 signals a fresh build; ChannelSearchContract, for one, returns its create
		// script only then.
		onUpgrade(db, 0, Constants.DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Log.i(Constants.TAG, "Upgrading from version " + oldVersion + " to " + newVersion);
		// The channel table comes first, and the search table created later declares a reference
		// to channel(_id). Null scripts are skipped by execSQL.
		execSQL(db, ChannelContract.getSql(oldVersion, newVersion));
		execSQL(db, CategoryContract.getSql(oldVersion, newVersion));
		execSQL(db, ProgrammContract.getSql(oldVersion, newVersion));
		execSQL(db, ProgrammCategoryContract.getSql(oldVersion, newVersion));
		execSQL(db, ChannelCategoryContract.getSql(oldVersion, newVersion));
		execSQL(db, ChannelSearchContract.getSql(oldVersion, newVersion));
		execSQL(db, ProgrammSearchContract.getSql(oldVersion, newVersion));
		execSQL(db, ChannelProgrammContract.getSql(oldVersion, newVersion));
	}

	// Runs each "//"-separated statement on its own, skipping empty parts.
	private void execSQL(final SQLiteDatabase db, final String sql) {
		if (sql != null) {
			if (sql.contains("//")) {
				for (String item : sql.split("//")) {
					// Empty parts come from a leading, trailing or doubled separator.
					if (!TextUtils.isEmpty(item)) {
						db.execSQL(item);
					}
				}
			} else {
				db.execSQL(sql);
			}
		}
	}

}
