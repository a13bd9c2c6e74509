package com.getkeepsafe.applock.ui.main.view

import com.getkeepsafe.applock.ui.main.model.AppListPresenter

/** Interface for a component which supplies presenters */
interface AppRepoSupplier {
    /**
     * AppListFragment casts its activity to this on every repo access, so the host activity must
     * implement it.
     */
    fun getAppRepo(): AppListPresenter
}
