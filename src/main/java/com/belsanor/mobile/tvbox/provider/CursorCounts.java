/*
 * Names the extras, query parameter and columns for a cursor of keys with counts, ordered by key
 * in locale collation.
 */
package com.belsanor.mobile.tvbox.provider;

public final class CursorCounts {
	
	public static final String EXTRA_INDEX_KEYS = "cursor_count_index_titles";
	public static final String EXTRA_INDEX_COUNTS = "cursor_count_index_counts";
	public static final String PARAMETER_INDEXER = "cursor_count_index_extras";
	public static final String ORDER_BY = Columns.KEY + " COLLATE LOCALIZED";
	
	public interface Columns {
		String KEY = "letter";
		String COUNT = "count";
	}
	
	/**
	 * Positions in PROJECTION; keep both in the same order.
	 */
	public interface ColumnIndex {
		int KEY = 0;
		int COUNT = 1;
	}
	
	public static final String[] PROJECTION = {
		Columns.KEY,
		Columns.COUNT,
	};
	
	private CursorCounts() {}

}
