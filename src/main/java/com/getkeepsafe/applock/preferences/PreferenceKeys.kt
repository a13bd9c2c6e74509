/*
 * Key strings for values stored in SharedPreferences; the caller picks the file, so settings keys
 * go to the default file while the switchboard keys go to SWITCHBOARD_FILE.
 */
package com.getkeepsafe.applock.preferences

object PreferenceKeys {
    const val APP_LOCK_MONITOR_INSTALL = "preferences-app-lock-monitor-install"
    const val APP_LOCK_MONITOR_UNINSTALL = "preferences-app-lock-monitor-uninstall"
    const val FINGERPRINT_UNLOCK_ENABLED = "preferences-fingerprint-unlock-enabled"
    const val APP_LOCK_DISABLED_UNTIL = "preferences-app-lock-disabled-until"
    /**
     * Read as a string; whether it contains a digit decides the lock type AppLockSettings reports.
     */
    const val MASTER_PASSWORD = "preferences-master-password"
    const val USER_EMAIL = "preferences-user-email"
    /**
     * Holds a PinTimeout constant name, parsed back with valueOf.
     */
    const val PIN_TIMEOUT = "preferences-pin-timeout"
    const val STEALTH_PATTERN = "preferences-stealth-pattern"
    /**
     * Holds a string set of package names, written together with a plain-string copy under a
     * separate key.
     */
    const val MONITORED_PACKAGES = "preferences-app-lock-monitored-packages"
    const val APP_LOCK_DISABLED = "preferences-app-lock-disabled"
    const val LOCKOUT_START = "preferences-lockout-start"
    const val LOCKOUT_END = "preferences-lockout-end"
    const val INCORRECT_PIN_ENTRY_COUNT = "preferences-incorrect-pin-entry-count"
    const val SWITCHBOARD_CONFIG = "preferences-switchboard-config"
    const val SWITCHBOARD_LAST_UPDATE_TIME = "preferences-switchboard-last-update-time"
    const val LAST_SCREEN_OFF_TIME = "preferences-last-screen-off-time"
    const val INSTALL_TIMESTAMP = "preferences-install-timestamp"
    const val INSTALL_VERSION_CODE = "preferences-install-version-code"
    const val PIN_OPEN_COUNT = "preferences-pin-open-count"
    const val NOTIFICATION_ENABLED = "preferences-notification-enabled"
    /**
     * These two keys lack the preferences- prefix the others share.
     */
    const val REMOVE_ADS_PRODUCT_OWNED = "remove-ads-product-owned"
    const val ADS_EXPERIMENT_COHORT = "ads-experiment-cohort"
    const val LOCK_TYPE = "preferences-lock-type"

    const val DEVICE_ADMIN = "preferences-device-admin"
    const val INFO_ADS = "preferences-info-ads"
    const val INFO_VERSION = "preferences-info-version"
}
