/*
 * Names of the separate SharedPreferences files; Context.prefs opens DEFAULT_FILE unless another
 * name is passed, and Switchboard keeps its config in SWITCHBOARD_FILE.
 */
package com.getkeepsafe.applock.preferences

object PreferenceFiles {
    const val DEFAULT_FILE = "com.getkeepsafe.pickford.preferences"
    const val APPS_COLOR_FILE = "com.getkeepsafe.pickford.preferences.apps.color"
    const val APPS_UNLOCK_FILE = "com.getkeepsafe.pickford.preferences.apps.unlock"
    const val HINTS_FILE = "com.getkeepsafe.applock.hints"
    const val SWITCHBOARD_FILE = "com.getkeepsafe.applock.switchboard"
}
