/*
 * Holds one category row built from a cursor. The constructor throws if the `_id` or
 * `_display_name` column is missing.
 */
package com.belsanor.mobile.tvbox.domain;

import android.database.Cursor;

public class Category {

	public long   id;
	public String displayName;

	public Category() {
		super();
	}

	public Category(Cursor cursor) {
		this.id   = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		this.displayName = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
	}

	public String getDisplayName() {
		return this.displayName;
	}

}
