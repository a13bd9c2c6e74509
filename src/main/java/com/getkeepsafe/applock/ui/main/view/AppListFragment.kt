package com.getkeepsafe.applock.ui.main.view

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.sorting.prioritize
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.ui.main.adapter.AppLockItem
import com.getkeepsafe.applock.ui.main.adapter.FeedbackDeclineItem
import com.getkeepsafe.applock.ui.main.adapter.FeedbackPromptItem
import com.getkeepsafe.applock.ui.main.adapter.FeedbackRateItem
import com.getkeepsafe.applock.ui.main.adapter.SectionHeaderItem
import com.getkeepsafe.applock.ui.main.model.AppInfo
import com.getkeepsafe.applock.ui.main.model.AppListPresenter
import com.getkeepsafe.applock.ui.main.model.AppListPresenter.SearchResult
import com.getkeepsafe.applock.ui.main.model.ListType
import com.getkeepsafe.applock.util2.DashboardCards.FEEDBACK
import com.getkeepsafe.applock.util2.PlayStoreLinks
import com.jakewharton.rxrelay.PublishRelay
import com.trello.rxlifecycle.android.FragmentEvent
import com.trello.rxlifecycle.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_app_list.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class AppListFragment : RxFragment() {
    companion object {
        /**
         * Grouping into sections happens only when more than this many apps land at the front of
         * the sorted list.
         */
        private const val POPULAR_THRESHOLD = 3
        /**
         * Passed to PriorityAppSorter as the cap on how many apps it prioritizes.
         */
        private const val POPULAR_LIMIT = 5

        /**
         * These indexes must match the child order of view_flipper in fragment_app_list.
         */
        private const val EMPTY_CHILD_INDEX = 1
        private const val LIST_CHILD_INDEX = 2

        private const val LIST_TYPE_ARG_KEY = "bundle-args-list-type"

        /** Create a new instance with the given `listType`. */
        fun newInstance(listType: ListType): AppListFragment {
            val frag = AppListFragment()
            val args = Bundle()
            // Stored by name and parsed with ListType.valueOf in onCreate, so renaming a constant
            // breaks arguments saved under the old name.
            args.putString(LIST_TYPE_ARG_KEY, listType.name)
            frag.arguments = args
            return frag
        }
    }

    private val adapter = com.github.ajalt.a.a_2<com.github.ajalt.a.c_2<*>>()

    /**
     * Carries toggled apps to the presenter once bindStreams connects it.
     */
    private val actionRelay = PublishRelay.create<AppInfo>()
    private var listType: ListType = ListType.ALL

    val analytics: AnalyticsHub
        get() = App.requireGlobals().analytics

    /**
     * Re-read on each access; fails when the fragment is detached or the activity is not an
     * AppRepoSupplier.
     */
    val repo: AppListPresenter
        get() = (activity as AppRepoSupplier).getAppRepo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val listTypeArg = arguments?.getString(LIST_TYPE_ARG_KEY)
        // A missing argument falls back to ALL, and an unknown name makes valueOf throw.
        listType = if (listTypeArg == null) ListType.ALL else ListType.valueOf(listTypeArg)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_app_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        when (listType) {
            ListType.LOCKED -> {
                empty_image.setImageResource(R.drawable.unlocked_empty_state)
                empty_text.setText(R.string.info_no_apps_locked)
            }
            ListType.UNLOCKED -> {
                empty_image.setImageResource(R.drawable.locked_empty_state)
                empty_text.setText(R.string.info_no_apps_unlocked)
            }
            // ALL never shows the empty child, because updateEmptyState always picks the list for
            // it.
            ListType.ALL -> {
                // Do nothing.
            }
        }

        app_list.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = this@AppListFragment.adapter
        }

        view_flipper.apply {
            outAnimation = AlphaAnimation(1f, 0f).apply {
                interpolator = DecelerateInterpolator()
                duration = 200
            }
            inAnimation = AlphaAnimation(0f, 1f).apply {
                interpolator = AccelerateInterpolator()
                duration = 200
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebinding on every resume is needed because the list subscription ends at PAUSE.
        bindStreams()
    }

    /** Force the feedback hint to show */
    fun showFeedbackHint() {
        adapter.a(0, createFeedbackHint())
    }

    /** Binds the channel between the relay and the repository  */
    private fun bindStreams() {
        // Copy into a local so the activity cast runs once.
        val repo = repo
        bindFilteredList(repo.filteredAppListObservable())

        // Watch for changes that other lists make
        repo.appToggledObservable().compose(bindToLifecycle())
                .filter { it.source != listType || !listType.includes(it.info) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onAppToggled(it.info) }

        // Forward the action relay to the presenter
        actionRelay.compose(bindToLifecycle())
                .map { AppToggledEvent(listType, it) }
                .subscribe(repo.appToggledObserver())
    }

    /** Called when an app is toggled, we have to update our binding to show differently */
    private fun onAppToggled(item: AppInfo) {
        val repo = repo

        // The count is an estimate taken before the refreshed list arrives, e.g. 4 items plus a
        // newly locked app gives 5.
        if (listType.includes(item)) {
            // This item should still be shown in our list.
            updateEmptyState(adapter.itemCount + 1)

            val listStream = repo.filteredAppListObservable().first()
            bindFilteredList(listStream)
        } else {
            // Remove the view entirely, since it no longer applies to our given info page
            val index = adapter.a { viewHolder -> viewHolder is AppLockItem && viewHolder.info == item }
            // The lookup returns a negative index when no matching row exists.
            if (index >= 0) {
                adapter.a(index)
            }
            // Change the empty state view if necessary, since our item was removed.
            updateEmptyState(adapter.itemCount)
        }
    }

    /**
     * Binds the observable of an app list to the output. This is dynamic, and will update the
     * view state immediately if need be.
     */
    private fun bindFilteredList(observable: Observable<SearchResult>) {
        // This subscription is dropped at PAUSE and rebuilt in onResume.
        observable.compose(bindUntilEvent(FragmentEvent.PAUSE))
                .map {
                    // Apply any filters to the displayed list.
                    val query = it.query
                    // Only the unsearched ALL list gets popular grouping and feedback cards, and
                    // search results stay flat.
                    val appList = if (listType == ListType.ALL) {
                        if (query.isEmpty()) withFeedbackHints(it.apps) else it.apps.map(::toAdapterItem)
                    } else {
                        it.apps.filter(listType::includes).map(::toAdapterItem)
                    }

                    // The query travels with the list so the main-thread step knows whether a
                    // search is active.
                    Pair(query, appList)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val (query, appList) = it
                    adapter.a(appList)
                    // An empty search result must not flip the view to the empty-state child.
                    if (query.isEmpty()) {
                        // Update the empty state, since no search happened.
                        updateEmptyState(adapter.itemCount)
                    }
                }
    }

    /**
     * Shows the empty state when there are no items and `listType` is not ALL,
     * otherwise shows the list.
     */
    private fun updateEmptyState(itemCount: Int) {
        val index = if (itemCount > 0 || listType == ListType.ALL) LIST_CHILD_INDEX else EMPTY_CHILD_INDEX
        // The view may already be gone, in which case this is null.
        val viewFlip = view_flipper
        if (viewFlip != null && index != viewFlip.displayedChild) {
            viewFlip.displayedChild = index
        }
    }

    /** Toggles `info` to be either locked or unlocked */
    private fun toggleAppLock(info: AppInfo) {
        val app = info.packageName
        // info already carries the requested state, so locked here means lock the app now.
        val action = if (info.isLocked) "LOCK_APP" else "UNLOCK_APP"
        analytics.trackEvent(action, "package_name" to app)

        val context = requireContext()
        if (info.isLocked) {
            AppLockService.addApp(context, app)
        } else {
            AppLockService.removeApp(context, app)
        }

        // When the app leaves this list, the 200 ms delay lets the row show its new state before
        // it disappears.
        if (listType.includes(info)) {
            // We don't have to wait to change our state. Push it immediately
            actionRelay.call(info)
        } else {
            // Wait for the user to see the change, *then* change it
            Observable.just(info)
                    .delay(200, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe(actionRelay)
        }
    }

    /** Group the apps and add the feedback hint item to the front of the list if it should show */
    private fun withFeedbackHints(appList: List<AppInfo>): List<com.github.ajalt.a.c_2<*>> {
        var groups = groupAppItems(appList)
        val context = requireContext()
        // Runs on each unsearched rebuild, so the show and its event repeat every time the hint is
        // added.
        if (FEEDBACK.shouldShow(context)) {
            FEEDBACK.show(context)
            analytics.trackEvent("FEEDBACK_HINT_SHOWN")
            groups = listOf(createFeedbackHint()) + groups
        }

        return groups
    }

    private fun createFeedbackHint() = FeedbackPromptItem(
            listenerYes = View.OnClickListener {
                val context = requireContext()
                FEEDBACK.dismiss(context)
                analytics.trackEvent("FEEDBACK_HINT_YES")
                // The prompt is replaced in place, and its successor goes back to the top.
                adapter.a(adapter.a { it is FeedbackPromptItem })
                adapter.a(0, createRateHint())
            },
            listenerNo = View.OnClickListener {
                val context = requireContext()
                FEEDBACK.dismiss(context)
                analytics.trackEvent("FEEDBACK_HINT_NO")
                adapter.a(adapter.a { it is FeedbackPromptItem })
                adapter.a(0, FeedbackDeclineItem())
            })

    private fun createRateHint() = FeedbackRateItem(
            listenerYes = View.OnClickListener {
                analytics.trackEvent("FEEDBACK_HINT_RATE_YES")
                PlayStoreLinks.openStorePage(requireContext())
            },
            listenerNo = View.OnClickListener {
                analytics.trackEvent("FEEDBACK_HINT_RATE_NO")
                adapter.a(adapter.a { it is FeedbackRateItem })
                adapter.a(0, FeedbackDeclineItem())
            })

    /**
     * Group popular apps into a separate section with headers. This is only
     * done if more than POPULAR_THRESHOLD popular apps are found.
     *
     * @param appList input apps.
     * @return grouped apps.
     */
    private fun groupAppItems(appList: List<AppInfo>): List<com.github.ajalt.a.c_2<*>> {
        val (pivot, organized) = prioritize(appList, POPULAR_LIMIT, true)
        // With 3 or fewer popular apps, the original order is kept rather than the sorted one.
        return if (pivot <= POPULAR_THRESHOLD) {
            appList.map(::toAdapterItem)
        } else {
            // The capacity leaves room for the two headers.
            val ret = ArrayList<com.github.ajalt.a.c_2<*>>(organized.size + 2)
            organized.forEach { ret += toAdapterItem(it) }
            // The lower header goes in first so pivot still points past the popular apps. For
            // example, pivot 4 gives the popular header, 4 apps, the other header, then the rest.
            ret.add(pivot, SectionHeaderItem(R.string.fragment_app_list_header_other, true))
            ret.add(0, SectionHeaderItem(R.string.fragment_app_list_header_popular, false))
            ret
        }
    }

    private fun toAdapterItem(app: AppInfo): com.github.ajalt.a.c_2<*> {
        // Every row toggles through toggleAppLock, and the first callback argument is ignored.
        return AppLockItem(app, listType, { _, item -> toggleAppLock(item) })
    }
}
