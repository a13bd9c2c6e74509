/*
 * Reports multi-window mode and is always false before Android N.
 */
package com.getkeepsafe.applock.util

import android.app.Activity
import android.os.Build

val Activity.isInMultiWindow: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode
