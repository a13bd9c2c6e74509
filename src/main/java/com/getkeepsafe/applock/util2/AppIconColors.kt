/*
 * Caches one dominant icon color per package in the APPS_COLOR_FILE preferences, keyed by package
 * name, and reads it back. cacheAll and loadIconAndCache both do their work on the Rx computation
 * scheduler. Both go through storeDominantColor, which takes the Palette dominant swatch of a
 * bitmap icon. A stored value other than 0 counts as cached, so each package is computed once.
 * defaultColor marks an icon with no swatch.
 */
package com.getkeepsafe.applock.util2

import android.content.Context
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceFiles
import com.getkeepsafe.applock.preferences.getIntPref
import com.getkeepsafe.applock.preferences.prefs
import rx.Completable
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

// Stored when an icon yields no swatch; reported back as 0
private const val defaultColor = 0xBEEEEF

fun getIconColor(packageName: String, context: Context): Int {
    val prefs = context.prefs(PreferenceFiles.APPS_COLOR_FILE)
    val rawValue = prefs.getIntPref(packageName)
    // Example: an icon with no swatch stored defaultColor, so this returns 0, the same answer an
    // uncached package gets, while the cache checks still see a nonzero value and skip recomputing
    // it.
    return if (rawValue == defaultColor) 0 else rawValue
}

fun cacheAll(resolveInfo: Iterable<ResolveInfo>, context: Context) {
    Completable
            .fromAction(Action0 {
                for (info in resolveInfo) {
                    // Errors are caught per icon inside cacheIconIfMissing, so one failing package
                    // is logged and the loop goes on.
                    cacheIconIfMissing(info, context)
                }
            })
            .subscribeOn(Schedulers.computation())
            .subscribe(Action0 {}, Action1<Throwable> {})
}

fun loadIconAndCache(packageName: String?, context: Context) {
    if (packageName == null) return
    val prefs = context.prefs(PreferenceFiles.APPS_COLOR_FILE)
    if (prefs.getIntPref(packageName) != 0) return

    Completable
            .fromAction(Action0 {
                // Any failure here, such as an unknown package name, ends in the empty error
                // callback.
                storeDominantColor(packageName,
                        context.packageManager
                                .getApplicationInfo(packageName, 0)
                                .loadIcon(context.packageManager),
                        context)
            })
            .subscribeOn(Schedulers.computation())
            .subscribe(Action0 {}, Action1<Throwable> {})
}

private fun cacheIconIfMissing(info: ResolveInfo, context: Context) {
    val prefs = context.prefs(PreferenceFiles.APPS_COLOR_FILE)
    if (prefs.getIntPref(info.activityInfo.packageName) != 0) return

    try {
        storeDominantColor(info.activityInfo.packageName, info.loadIcon(context.packageManager), context)
    } catch (e: Exception) {
        Timber.e(e, "error loading package icon")
    }
}

private fun storeDominantColor(packageName: String?, drawable: Drawable, context: Context) {
    if (packageName == null) return
    // An icon that is not a bitmap stores nothing, so its package stays uncached and is tried
    // again on the next pass.
    if (drawable !is BitmapDrawable) return
    val source = drawable.bitmap
    val palette = android.support.v7.graphics.Palette.Builder(source).generate()
    val swatch: android.support.v7.graphics.Palette.Swatch? = palette.dominantSwatch
    val color = swatch?.rgb ?: defaultColor

    val prefs = context.prefs(PreferenceFiles.APPS_COLOR_FILE)
    val editor = prefs.edit()
    editor.putInt(packageName, color)
    if (AppLockSettings.shouldCommit())
        editor.commit()
    else
        editor.apply()
}
