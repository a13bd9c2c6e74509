/*
 * Shows a searchable list of apps for one ListType, with its own adapter, progress indicator and
 * empty-state view. newInstance stores the list type as the enum name in the arguments, and
 * a(Bundle) reads it back, using ALL when it is missing. The view is built in a(LayoutInflater,
 * ...) from any models saved by e(Bundle). p() then passes model lists from the host activity's
 * getModelState to setupList. It also refreshes the adapter when a different fragment appears on
 * the host's getEvents. searchQuery holds the latest search text, and the adapter re-applies it on
 * every setModels and refresh.
 */
package com.getkeepsafe.applock.ui.main;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.du;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.getkeepsafe.applock.R;
import com.getkeepsafe.applock.analytics.AnalyticsTracker;
import com.getkeepsafe.applock.logging.Logger;
import com.getkeepsafe.applock.util.CharSequenceChecks;
import com.getkeepsafe.applock.ui.base.BaseFragment;
import com.getkeepsafe.applock.ui.main.model.AppModel;
import com.getkeepsafe.applock.ui.main.model.AppModel$ParcelableModel;

import java.util.List;

import javax.inject.Inject;

public class AppListFragment extends BaseFragment implements du {

    // ==================================================================
    // Static
    // ==================================================================

    private static final String BUNDLE_ARGS_LIST_TYPE = "bundle-args-list-type";
    /**
     * Key for the parcelable array of models that e(Bundle) writes and restoreList reads.
     */
    private static final String SAVE_STATE_PACKAGES = "save-state-packages";
    private static final String TAG = "AppListFragment";
    // ==================================================================
    // Resources and Views
    // ==================================================================

    @Bind(R.id.app_list)
    RecyclerView mRecyclerView;

    @Bind(R.id.progress_indicator)
    ProgressBar mProgressIndicator;
    @Bind(R.id.empty_container)
    View mEmptyContainer;
    @Bind(R.id.empty_image)
    ImageView mEmptyImage;
    @Bind(R.id.empty_text)
    TextView mEmptyText;
    // ==================================================================
    // Dependencies
    // ==================================================================

    @Inject
    InputMethodManager inputMethodManager;
    @Inject
    AnalyticsTracker presenter;

    // ==================================================================
    // Instance Data
    // ==================================================================
    String searchQuery;
    /**
     * Null until the view is created; b(String) and onFragmentDetached check for that.
     */
    AppListFragment$AppLockRecyclerViewAdapter adapter;
    /**
     * Selects the empty-state art and whether updateEmptyView does anything. Through matches, it
     * also decides whether a toggled row leaves this list.
     */
    ListType listType;

    public static AppListFragment newInstance(ListType listType) {
        final AppListFragment fragment = new AppListFragment();

        final Bundle args = new Bundle();
        // The enum is stored by name() and read back with valueOf. A renamed constant would make
        // valueOf throw when saved arguments are read.
        args.putString(BUNDLE_ARGS_LIST_TYPE, listType.name());
        fragment.g(args);

        return fragment;
    }

    public AppListFragment() {
        // Starts as an empty string rather than null, because the adapter passes it to its filter
        // from setModels and refresh.
        searchQuery = "";
    }

    // ==================================================================
    // Setup
    // ==================================================================

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        final BaseComponent component = (BaseComponent) L();
        // Injection fills the @Inject fields, including presenter, which the adapter's toggle
        // handler calls.
        component.inject(this);
        e(true);

        // Default to all
        listType = ListType.ALL;
        final Bundle args = g();
        if (args != null) {
            final String listTypeFilterFlags = args.getString(BUNDLE_ARGS_LIST_TYPE);
            if (listTypeFilterFlags != null) {
                listType = ListType.valueOf(listTypeFilterFlags);
            }
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_app_list, container, false);
        ButterKnife.bind(this, view);

        // ALL keeps the layout's default empty art, since updateEmptyView never shows the empty
        // view for ALL.
        switch (listType) {
            case ALL:
                break;

            case LOCKED:
                mEmptyImage.setImageResource(R.drawable.unlocked_empty_state);
                mEmptyText.setText(R.string.info_no_apps_locked);
                break;

            case UNLOCKED:
                mEmptyImage.setImageResource(R.drawable.locked_empty_state);
                mEmptyText.setText(R.string.info_no_apps_unlocked);
                break;
        }

        // restoreList gives null when nothing was saved, and the adapter then starts with an empty
        // list.
        setupRecyclerView(restoreList(savedInstanceState));
        return view;
    }

    @Override
    public void p() {
        super.p();

        final AppListActivity host = (AppListActivity) h();
        // Every list received from the host's model state replaces the adapter's models and hides
        // the progress indicator.
        host.getModelState()
                .a(host.a(com.d.a.a_2.PAUSE))
                .a(packages -> setupList((List) packages));

        // Only react to changes made by the other lists
        host.getEvents()
                .a(host.a(com.d.a.a_2.PAUSE))
                .a(fragment -> isNotSelf((android.support.v4.app.o) fragment))
                .a(fragment -> onFragmentDetached((android.support.v4.app.o) fragment));
    }

    private Boolean isNotSelf(android.support.v4.app.o fragment) {
        // Compares by reference, so only events posted by another fragment instance pass.
        return fragment != AppListFragment.this;
    }

    private void setupRecyclerView(List packages) {
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
        adapter = new AppListFragment$AppLockRecyclerViewAdapter(this, h(), packages);
        mRecyclerView.setAdapter(adapter);

        // The progress indicator is hidden only when saved models exist. Otherwise it stays
        // visible until setupList receives a list.
        if (!CharSequenceChecks.isEmpty(packages)) {
            mProgressIndicator.setVisibility(View.GONE);
        }
    }

    private void setupList(List packages) {
        adapter.setModels(packages);
        mProgressIndicator.setVisibility(View.GONE);
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);

        // Try to persist all package models if possible
        if (adapter != null && adapter.getModels() != null) {
            final List models = adapter.getModels();
            // The array is sized from models up front, so toArray fills it in place.
            final AppModel$ParcelableModel[] array = new AppModel$ParcelableModel[models.size()];
            try {
                ((List) e.a_2.a(models)
                        .b(model -> new AppModel$ParcelableModel((AppModel) model))
                        .e()
                        .d()
                        .a())
                        .toArray(array);
            } catch (Exception e) {
                // On failure nothing is saved, so after recreation restoreList returns null and
                // the progress indicator shows until new data arrives.
                Logger.error(TAG, "Interrupted while waiting for subscription to complete", e);
                return;
            }

            outState.putParcelableArray(SAVE_STATE_PACKAGES, array);
        }
    }

    private List restoreList(Bundle savedInstanceState) {
        final List models;
        if (savedInstanceState != null) {
            final Parcelable[] parcelables = savedInstanceState.getParcelableArray(SAVE_STATE_PACKAGES);
            // Only the first element's type is checked. An empty array or a missing key gives
            // null, the same as having no saved state.
            if (parcelables != null && parcelables.length > 0 && parcelables[0] instanceof AppModel$ParcelableModel) {
                models = (List) e.a_2
                        .a(parcelables)
                        .a(AppModel$ParcelableModel.class)
                        .b(parcelable -> ((AppModel$ParcelableModel) parcelable).toModel())
                        .e()
                        .d()
                        .a();
            } else {
                models = null;
            }
        } else {
            models = null;
        }
        return models;
    }

    // ==================================================================
    // Search query listener
    // ==================================================================

    @Override
    public boolean a(String query) {
        // Returns true and does nothing else; filtering happens in b(String).
        return true;
    }

    @Override
    public boolean b(String newText) {
        // The query is stored before the adapter null check, so a query set before the adapter
        // exists is still applied by the next setModels or refresh.
        this.searchQuery = newText;
        if (adapter == null) {
            return false;
        }

        adapter.getFilter().filter(searchQuery);
        return true;
    }

    /**
     * The fragment argument is not used. The adapter re-applies the current query to its models.
     */
    public void onFragmentDetached(android.support.v4.app.o f) {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    final void updateEmptyView() {
        // The ALL list never shows the empty view.
        if (listType == ListType.ALL) {
            return;
        }

        // The count includes header entries, so a list that still has a header counts as
        // non-empty.
        if (adapter.a() > 0) {
            mEmptyContainer.setVisibility(View.GONE);
        } else {
            // The fade-in from alpha 0 to 1 over 200 ms starts only when the empty view is not yet
            // visible, so repeated calls do not restart it.
            if (mEmptyContainer.getVisibility() != View.VISIBLE) {
                mEmptyContainer.setVisibility(View.VISIBLE);
                mEmptyContainer.setAlpha(0);
                mEmptyContainer.animate().alpha(1)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .start();
            }
        }
    }

}
