/*
 * Extension helpers on Context: compat lookups for colors and drawables, current display metrics,
 * and typed getters that fetch each system service by its constant and cast it to the manager
 * class.
 */
package com.getkeepsafe.applock.util

import android.accounts.AccountManager
import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

fun Context.getColor(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/**
 * The !! makes a null from ContextCompat throw at once instead of handing back a nullable
 * Drawable.
 */
fun Context.getDrawable(@DrawableRes id: Int): Drawable = ContextCompat.getDrawable(this, id)!!

/**
 * Each read allocates a fresh DisplayMetrics and fills it from the default display through the
 * windowManager getter, so it reflects the display at the moment of the read.
 */
val Context.displayMetrics: DisplayMetrics
    get() = DisplayMetrics().apply { windowManager.defaultDisplay.getMetrics(this) }

/**
 * This getter and those below cast to a non-null type, so a null from getSystemService throws at
 * the cast.
 */
val Context.activityManager: ActivityManager
    get() = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

/**
 * TargetApi only silences lint for this getter, so callers must check the API level themselves
 * before using it.
 */
@get:TargetApi(Build.VERSION_CODES.KITKAT)
val Context.appOpsManager: AppOpsManager
    get() = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

val Context.devicePolicyManager: DevicePolicyManager
    get() = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

val Context.inputMethodManager: InputMethodManager
    get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

val Context.keyguardManager: KeyguardManager
    get() = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

/**
 * As with appOpsManager, the annotation does not guard at runtime, so an API level check stays
 * with the caller.
 */
@get:TargetApi(Build.VERSION_CODES.M)
val Context.usageStatsManager: UsageStatsManager
    get() = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

val Context.accountManager: AccountManager
    get() = getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
