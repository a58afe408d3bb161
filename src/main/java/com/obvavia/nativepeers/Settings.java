/*
 * Stores native settings in the app's shared preferences. Each setter writes through a cached
 * editor and commits it at once.
 */
package com.obvavia.nativepeers;

import android.content.SharedPreferences;

import com.obvavia.Application;

import java.util.Map;

class Settings {
	/* settings protocol */
	protected static int NI_getInt(String key, int defaultValue) {
		return sp().getInt(key, defaultValue);
	}

	protected static boolean NI_getBoolean(String key, boolean defaultValue) {
		return sp().getBoolean(key, defaultValue);
	}

	protected static String NI_getString(String key, String defaultValue) {
		String result = defaultValue;
		try {
			Map<String,?> values = sp().getAll();
			if (values.containsKey(key)) {
				// A value of any stored type is returned as text, for example an int 3 as "3". A
				// missing key or any failure returns defaultValue.
				result = values.get(key).toString();
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	protected static void NI_setInt(String key, int value) {
		editor().putInt(key, value);
		commitChanges();
	}

	protected static void NI_setBoolean(String key, boolean value) {
		editor().putBoolean(key, value);
		commitChanges();
	}

	protected static void NI_setString(String key, String value) {
		editor().putString(key, value);
		commitChanges();
	}

	protected static void NI_remove(String key) {
		editor().remove(key);
		commitChanges();
	}
	
	protected static void NI_save() {
		// Every change is committed immediately, so there is nothing to save.
	}
	
	/* private helpers */
	private static SharedPreferences sp() {
		return Application.getSharedPreferences();
	}

	/**
	 * The editor is created lazily and reused until commitChanges commits it synchronously and
	 * drops it, so the next write starts a fresh editor.
	 */
	protected static SharedPreferences.Editor editor() {
		if (mEditor == null) {
			mEditor = sp().edit();
		}
		return mEditor;
	}

	protected static void commitChanges() {
		if (mEditor == null) return;
		
		mEditor.commit();
		mEditor = null;
	}
	
	private static SharedPreferences.Editor mEditor;
}
