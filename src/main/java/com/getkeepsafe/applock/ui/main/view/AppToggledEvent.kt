/*
 * Pairs an app's info with the list type it was toggled from.
 */
package com.getkeepsafe.applock.ui.main.view

import com.getkeepsafe.applock.ui.main.model.AppInfo
import com.getkeepsafe.applock.ui.main.model.ListType

data class AppToggledEvent(val source: ListType, val info: AppInfo)
