/*
 * Runs provider queries and updates off the main thread through AsyncQueryHandler and hands each
 * finished query's cursor to a listener held only by weak reference, so the handler never keeps a
 * finished activity alive. When the listener has been cleared or collected, the cursor is closed
 * here instead, so the result is not left open with no owner.
 */
package com.belsanor.mobile.tvbox.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * AsyncQueryHandler that hands finished queries to a listener, which an activity can swap when it
 * is recreated.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {

	/**
	 * Null after clearOperationListener; otherwise a weak reference whose target may also have
	 * been collected, and onQueryComplete checks both cases.
	 */
	private WeakReference<NotifyingQueryListener> listener;

	public interface NotifyingQueryListener {
		void onQueryComplete(int token, Object cookie, Cursor cursor);
	}

	public NotifyingAsyncQueryHandler(ContentResolver resolver, NotifyingQueryListener listener) {
		super(resolver);
		setQueryListener(listener);
	}

	public void setQueryListener(NotifyingQueryListener listener) {
		this.listener = new WeakReference<NotifyingQueryListener>(listener);
	}

	public void clearOperationListener() {
		listener = null;
	}

	public void startQuery(Uri uri, String[] projection, String sortOrder) {
		// The short forms pass token -1, no cookie, and no selection or selection arguments, so
		// every row at the URI is queried.
		startQuery(-1, uri, projection, sortOrder);
	}

	public void startQuery(int token, Uri uri, String[] projection, String sortOrder) {
		startQuery(token, null, uri, projection, null, null, sortOrder);
	}

	public void startUpdate(Uri uri, ContentValues values) {
		startUpdate(-1, null, uri, values, null, null);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A cleared field and a collected listener both end up as null here.
		final NotifyingQueryListener current = listener == null ? null : listener.get();
		if (current != null) {
			current.onQueryComplete(token, cookie, cursor);
		} else if (cursor != null) {
			// Nobody is left to read this cursor, so it is closed here.
			cursor.close();
		}
	}
}
