/*
 * Wraps the app's default SharedPreferences with typed getters and setters. Every write goes
 * through commit, which writes synchronously, so a read right after the call sees the new value.
 * The overloads taking an int resolve a string resource id to its key with Context.getString, so
 * they reach the same entry as the String-key forms.
 */
package com.belsanor.mobile.tvbox.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default shared preferences; keys are given as strings or as string
 * resource ids.
 */
public class PreferenceUtils {

	private PreferenceUtils() {
	}

	/**
	 * Looked up on each call and never cached, so callers need no setup order.
	 */
	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static String getString(Context context, int keyId, String defValue) {
		// Resolves the resource id to its key, then delegates, so both getString forms share one
		// entry.
		return getString(context, context.getString(keyId), defValue);
	}

	public static void putString(Context context, String key, String value) {
		// commit blocks until the edit is stored; putInt, putLong and remove follow the same
		// pattern.
		prefs(context).edit().putString(key, value).commit();
	}

	public static void putString(Context context, int keyId, String value) {
		putString(context, context.getString(keyId), value);
	}

	public static boolean getBoolean(Context context, int keyId, boolean defValue) {
		// The only boolean accessor, and it takes a resource id key only.
		return prefs(context).getBoolean(context.getString(keyId), defValue);
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static void remove(Context context, String key) {
		// After removal each getter returns the default passed to it.
		prefs(context).edit().remove(key).commit();
	}
}
