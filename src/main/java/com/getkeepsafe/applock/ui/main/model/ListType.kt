/*
 * Each tab filters AppInfo by its current lock flag, so an app moves between LOCKED and UNLOCKED
 * as soon as monitored changes. The tab title comes from a string resource.
 */
package com.getkeepsafe.applock.ui.main.model

import android.content.Context
import android.support.annotation.StringRes
import com.getkeepsafe.applock.R

/**
 * The three tabs of the app list: every app, the locked ones and the unlocked ones.
 */
enum class ListType(@StringRes private val titleRes: Int) {
    ALL(R.string.app_list_tab_all),
    LOCKED(R.string.app_list_tab_locked),
    UNLOCKED(R.string.app_list_tab_unlocked);

    /**
     * Looked up on each call, so the title follows the given context's locale.
     */
    fun getTitle(context: Context): String = context.getString(titleRes)

    /** Whether [info], in its current locked state, belongs in this list. */
    fun includes(info: AppInfo): Boolean = when (this) {
        ALL -> true
        LOCKED -> info.isLocked
        UNLOCKED -> !info.isLocked
    }

    /**
     * Whether a row that now holds [info] may be toggled again. A row that has just left its
     * list is about to be removed, so it takes no more taps.
     */
    fun allowsToggle(info: AppInfo): Boolean = includes(info)
}
