/*
 * Wraps one SharedPreferences file, named after the app's package, with static helpers for ints,
 * longs, removals and int arrays. Every write is committed with apply.
 */
package com.renmelio.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Prefs {

	private static String TAG = "Pref";
	/**
	 * Package name cached by the first getPrefs call; later calls reuse it whatever Context they
	 * pass.
	 */
	private static String prefsName = null;

	public Prefs() {
	}

	public static void clearAll(Context context) {
		SharedPreferences.Editor edit = getPrefs(context).edit();
		edit.clear();
		edit.apply();
	}

	public static int getInt(Context context, String key) {
		return getPrefs(context).getInt(key, 0);
	}

	/**
	 * A missing key counts as 0, so the first call stores and returns 1.
	 */
	public static int incrementInt(Context context, String key) {
		SharedPreferences p = getPrefs(context);
		int v = p.getInt(key, 0) + 1;
		SharedPreferences.Editor edit = p.edit();
		edit.putInt(key, v);
		edit.apply();
		return v;
	}

	public static boolean contains(Context context, String key) {
		return getPrefs(context).contains(key);
	}

	public static long getLong(Context context, String key) {
		return getPrefs(context).getLong(key, 0);
	}

	public static void putLong(Context context, String key, long value) {
		SharedPreferences.Editor edit = getPrefs(context).edit();
		edit.putLong(key, value);
		edit.apply();
	}

	private static SharedPreferences getPrefs(Context context) {
		if (prefsName == null) {
			prefsName = context.getPackageName();
			// A null package name returns null without caching, so the lookup is retried on the
			// next call.
			if (prefsName == null)
				return null;
		}
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Stored as one comma-separated string: {3, -1, 7} becomes "3,-1,7", and an empty array
	 * becomes an empty string.
	 */
	public static void putIntArray(Context context, String key, int[] array) {
		StringBuilder buf = new StringBuilder();
		for (int i : array) {
			if (buf.length() != 0) {
				buf.append(",");
			}
			buf.append(i);
		}
		SharedPreferences.Editor edit = getPrefs(context).edit();
		edit.putString(key, buf.toString());
		edit.apply();
	}
	/**
	 * Returns null for an absent key; an empty stored string gives an empty array, because the
	 * tokenizer yields no tokens.
	 */
	public static int[] getIntArray(Context context, String key) {
		SharedPreferences prefs = getPrefs(context); 
		String s = prefs.getString(key, null);
		if (s == null)
			return null;

		List<Integer> ints = new ArrayList<Integer>();
		StringTokenizer st = new StringTokenizer(s, ",");
		while (st.hasMoreTokens()) {
			String next = st.nextToken();
			Integer i = Integer.parseInt(next);
			ints.add(i);
		}
		int[] array = new int[ints.size()];
		for (int i = 0; i < ints.size(); i++)
			array[i] = ints.get(i);
		return array;
	}


	public static void remove(Context context, String key) {
		SharedPreferences.Editor edit = getPrefs(context).edit();
		edit.remove(key);
		edit.apply();
	}



}
