/*
 * load fills the apps subject on an io thread and search pushes each query.
 * filteredAppListObservable joins the latest of both into a SearchResult for every subscribed tab.
 * Toggles come in through appToggledObserver and go out through appToggledObservable to every tab.
 */
package com.getkeepsafe.applock.ui.main.model

import android.app.Activity
import android.content.Intent
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.ui.main.view.AppToggledEvent
import com.getkeepsafe.applock.util.containsFuzzy
import rx.Observable
import rx.Observer
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import timber.log.Timber

/**
 * Holds the launchable apps of this device and the search query for the app list's tabs, and
 * passes lock toggles from one tab to the others.
 */
class AppListPresenter(private val activity: Activity, private val analytics: AnalyticsHub) {
    /** The apps matching [query], in AppInfo's order. */
    data class SearchResult(val query: String, val apps: List<AppInfo>)

    /**
     * Has no initial value, so filteredAppListObservable emits nothing until load delivers the
     * first list.
     */
    private val apps = BehaviorSubject.create<List<AppInfo>>()
    /**
     * Starts at the empty query, so the first list is emitted without waiting for search.
     */
    private val query = BehaviorSubject.create("")
    /**
     * A tab that subscribes late misses toggles sent before it subscribed.
     */
    private val toggled = PublishSubject.create<AppToggledEvent>()

    /**
     * Reads the launchable apps, all but this one, off the main thread; every tab gets the new
     * list through [filteredAppListObservable].
     */
    fun load() {
        /**
         * Each call starts a new read. The list is emitted on the io thread, so subscribers that
         * touch views must observe on the main thread.
         */
        Observable.fromCallable { loadApps() }
                .subscribeOn(Schedulers.io())
                .subscribe({ apps.onNext(it) }, { Timber.e(it, "couldn't load the app list") })
    }

    private fun loadApps(): List<AppInfo> {
        val manager = activity.packageManager
        val locked = AppLockSettings.getPackageNames(activity)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // distinctBy keeps the first launcher entry of each package, so an app with two launcher
        // activities shows once. sorted uses AppInfo.compareTo.
        return manager.queryIntentActivities(launcher, 0)
                .filter { it.activityInfo.packageName != activity.packageName }
                .distinctBy { it.activityInfo.packageName }
                .map { AppInfo(it, it.activityInfo.packageName in locked, manager) }
                .sorted()
    }

    fun search(query: String) {
        this.query.onNext(query)
    }

    fun filteredAppListObservable(): Observable<SearchResult> {
        return Observable.combineLatest(apps, query) { apps, query ->
            SearchResult(query, apps.filter { it.label.containsFuzzy(query) })
        }
    }

    /** Takes the toggles of one tab; the end of a tab's subscription does not end the stream. */
    fun appToggledObserver(): Observer<AppToggledEvent> = object : Observer<AppToggledEvent> {
        override fun onNext(event: AppToggledEvent) = toggled.onNext(event)
        override fun onError(e: Throwable) = Timber.e(e, "app toggle failed")
        override fun onCompleted() {}
    }

    fun appToggledObservable(): Observable<AppToggledEvent> = toggled
}
