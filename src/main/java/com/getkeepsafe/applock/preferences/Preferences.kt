/*
 * Opens a private preferences file, the default one unless named, and reads values with fixed
 * fallbacks when a key is absent: 0, 0L, false, null for strings and an empty set.
 */
package com.getkeepsafe.applock.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * Extension methods to simplify
 * retrieving and interacting with [SharedPreferences]
 */
fun Context.prefs(file: String = PreferenceFiles.DEFAULT_FILE): SharedPreferences {
    // MODE_PRIVATE limits the file to this app.
    return getSharedPreferences(file, Context.MODE_PRIVATE)
}

fun SharedPreferences.getLongPref(key: String): Long {
    return getLong(key, 0L)
}

fun SharedPreferences.getIntPref(key: String): Int {
    return getInt(key, 0)
}

fun SharedPreferences.getBooleanPref(key: String): Boolean {
    return getBoolean(key, false)
}

fun SharedPreferences.getStringPref(key: String): String? {
    return getString(key, null)
}

fun SharedPreferences.getStringSetPref(key: String): Set<String> {
    return getStringSet(key, emptySet())
}
