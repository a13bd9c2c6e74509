/*
 * Holds package-name constants and the two system installer packages, exposed through getters.
 * getSelfPackage always returns appPackage, and kiiSafePackageAlias has the same value as
 * kiiSafePackage.
 */
package com.getkeepsafe.applock.util2

object AppPackages {

    const val kiiSafePackage = "com.kii.safe"
    const val getKeepSafePackage = "com.getkeepsafe"
    const val systemUiPackage = "com.android.systemui"
    const val settingsPackage = "com.android.settings"
    const val kiiSafePackageAlias = "com.kii.safe"
    const val appPackage = "com.getkeepsafe.applock"
    const val debugPackage = "com.getkeepsafe.applock.debug"

    /**
     * Read-only set, so callers of getInstallerPackages can only test membership.
     */
    private val installerPackages = setOf(
            "com.android.packageinstaller",
            "com.google.android.packageinstaller")

    private val selfPackage = appPackage

    fun getSelfPackage(): String {
        return selfPackage
    }

    fun getInstallerPackages(): Set<String> {
        return installerPackages
    }
}
