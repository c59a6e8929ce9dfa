/*
 * Keeps the list of playing favourite programmes read through a ContentResolver and an index into
 * it that the widget steps forward and back. Every public method is synchronized on the instance,
 * so concurrent callers always see the list and the index together. Each step method first reloads
 * when nothing is loaded yet or when any cached programme is no longer playing. The reload sets
 * the index to 0, and then the step is applied. getCurrentProgramme reads the entry at the index,
 * so callers check hasProgrammes first.
 */
package com.belsanor.mobile.tvbox.appwidjet;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.domain.Programm;
import com.belsanor.mobile.tvbox.provider.ProgrammContract;

import java.util.ArrayList;

public class WidgetModel {

	/**
	 * Null until the first reload. After that it is never null, because load always returns a
	 * list, possibly an empty one.
	 */
	private ArrayList<Programm> programmes;

	/**
	 * Stays 0 when the list is empty, so it is only a valid index when hasProgrammes is true.
	 */
	private int location = 0;

	public synchronized void nextProgramme(ContentResolver resolver) {
		// Reload when nothing is loaded yet or some programme is no longer playing
		boolean needReload = programmes == null;
		if (programmes != null) {
			for (Programm programm : programmes) {
				if (!programm.isNowPlaying()) {
					needReload = true;
					break;
				}
			}
		}
		if (needReload) {
			reload(resolver);
		}
		// With 3 programmes the index moves 0→1→2 and then from 3 back to 0. After a reload it
		// starts at 0, so this step lands on 1.
		++location;
		if (location >= programmes.size()) {
			location = 0;
		}
	}

	public synchronized void nextProgramme(ContentResolver resolver, int position) {
		boolean needReload = programmes == null;
		if (programmes != null) {
			for (Programm programm : programmes) {
				if (!programm.isNowPlaying()) {
					needReload = true;
					break;
				}
			}
		}
		if (needReload) {
			reload(resolver);
		}
		// The caller's position replaces the index even after a reload, so the result is
		// position+1 wrapped to 0. With 3 programmes, position 2 gives 0 and position -5 gives 0.
		location = position;
		++location;
		if (location < 0 || location >= programmes.size()) {
			location = 0;
		}
	}

	public synchronized void previosProgramme(ContentResolver resolver, int position) {
		boolean needReload = programmes == null;
		if (programmes != null) {
			for (Programm programm : programmes) {
				if (!programm.isNowPlaying()) {
					needReload = true;
					break;
				}
			}
		}
		if (needReload) {
			reload(resolver);
		}
		location = position;
		// Going back from index 0, or from a position past the end, wraps to the last entry; with
		// 3 programmes that is 2, and with none it is 0.
		if (location <= 0 || location > programmes.size()) {
			location = Math.max(programmes.size() - 1, 0);
		} else {
			--location;
		}
	}

	public synchronized int getLocation() {
		return location;
	}

	public synchronized Programm getCurrentProgramme() {
		// Throws if called before any load or while the list is empty, which is why WidgetView
		// checks hasProgrammes first.
		return programmes.get(location);
	}

	public synchronized boolean hasProgrammes() {
		return programmes != null && programmes.size() > 0;
	}

	public synchronized void reload(ContentResolver resolver) {
		programmes = load(resolver);
		location = 0;
	}

	private static ArrayList<Programm> load(ContentResolver resolver) {
		final ArrayList<Programm> data = new ArrayList<Programm>();
		final Uri uri = ProgrammContract.buildPlayingFavoriteUri();
		Cursor cursor = null;
		try {
			// Asks the provider only for favourite programmes that are playing now, in the
			// contract's sort order.
			cursor = resolver.query(uri, ProgrammContract.PROJECTION, null,
					null, ProgrammContract.SORT_ORDER);
		} catch (SQLiteException e) {
			// A failed query leaves the list empty.
			Log.e(Constants.TAG, e.getMessage(), e);
		}
		// A null cursor or a failed query both give an empty list. The finally block closes the
		// cursor even if building a Programm throws.
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						final Programm programm = new Programm(cursor);
						data.add(programm);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return data;
	}

}
