/*
 * Adapts a list of AppModel entries, with null entries marking section headers, into two kinds of
 * rows: a header row and an app row with a lock switch. Tapping an app row flips the model's
 * monitored flag and updates the switch. It also records an analytics event and calls
 * AppLockService for the package. If the row no longer fits the fragment's ListType, it is removed
 * after a short delay. Filtering by fragment.searchQuery runs through FilterWithSections whenever
 * models are replaced or refresh is called.
 */
package com.getkeepsafe.applock.ui.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.cd;
import android.support.v7.widget.dc;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.getkeepsafe.applock.R;
import com.getkeepsafe.applock.services.AppLockService;
import com.getkeepsafe.applock.ui.main.model.AppModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppListFragment$AppLockRecyclerViewAdapter extends cd implements Filterable {

    /**
     * Index 0 holds the popular title and index 1 the other title; bindSectionHeader picks between
     * them by position.
     */
    private final String[] sectionTitles;
    final AppListFragment fragment;

    private PackageManager packageManager;
    List models;
    List visibleModels;

    public AppListFragment$AppLockRecyclerViewAdapter(AppListFragment fragment, Context context, List models) {
        this.fragment = fragment;
        this.sectionTitles = new String[]{
                context.getString(R.string.fragment_app_list_header_popular),
                context.getString(R.string.fragment_app_list_header_other)
        };

        this.packageManager = context.getPackageManager();
        // A null list becomes an empty list, so size and indexOf never see null.
        this.models = models == null ? new ArrayList() : models;
        // visibleModels starts as the same list object as models, so a removal from one also shows
        // in the other while they share that object.
        this.visibleModels = this.models;
    }

    public void setModels(List models) {
        this.models = models == null ? new ArrayList() : models;
        this.visibleModels = this.models;
        // New models are filtered with the current query at once, so a search typed before the
        // data arrived still applies.
        getFilter().filter(fragment.searchQuery);
    }

    public List getModels() {
        return models;
    }

    public void removeModel(AppModel model) {
        // indexOf compares with equals. A model that is not visible gives -1 and nothing happens.
        final int position = visibleModels.indexOf(model);
        if (position >= 0) {
            visibleModels.remove(position);
            c(position);
        }
    }

    public void refresh() {
        getFilter().filter(fragment.searchQuery);
    }

    @Override
    public int a() {
        // The count includes the null header entries.
        return visibleModels.size();
    }

    @Override
    public int a(int position) {
        // The view type is itself a layout id, which a(ViewGroup, int) inflates directly.
        return isSectionHeader(position)
                ? R.layout.list_section_header
                : R.layout.list_item_app_lock;
    }

    @Override
    public dc a(ViewGroup viewGroup, int viewType) {
        final View itemView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(viewType, viewGroup, false);
        return new AppListFragment$AppLockRecyclerViewAdapter$ViewHolder(this, itemView);
    }

    // Section headers are stored as null entries
    private boolean isSectionHeader(int position) {
        // The size check keeps an empty list from throwing in get.
        return visibleModels.size() > 0 && visibleModels.get(position) == null;
    }

    /**
     * True only when the list opens with a header and no other header appears at indexes 1 to
     * position-1; the position itself is not checked. Example: in [null, A, B, null, C], position
     * 2 gives true, position 3 (the second header) also gives true, and position 4 gives false
     * because index 3 is null.
     */
    private boolean isInPopularSection(int position) {
        if (visibleModels.size() <= 0 || visibleModels.get(0) != null) {
            return false;
        }

        for (int i = 1; i < visibleModels.size() && i < position; i++) {
            if (visibleModels.get(i) == null) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void a(dc viewHolder, int i) {
        final AppListFragment$AppLockRecyclerViewAdapter$ViewHolder holder =
                (AppListFragment$AppLockRecyclerViewAdapter$ViewHolder) viewHolder;
        // Only header rows have both title and divider, so isBound separates headers from app
        // rows.
        if (holder.isBound()) {
            bindSectionHeader(holder, i);
        } else {
            bindAppItem(holder, i);
        }
    }

    public void bindSectionHeader(AppListFragment$AppLockRecyclerViewAdapter$ViewHolder viewHolder, int i) {
        // Position 0 gets the popular title and any later header gets the other title. This
        // assumes at most two headers, with the first one at index 0.
        final int headerIdx = i > 0 ? 1 : 0;
        viewHolder.title.setText(sectionTitles[headerIdx]);

        // Don't have a divider above the "Popular" section
        viewHolder.divider.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
    }

    public void bindAppItem(AppListFragment$AppLockRecyclerViewAdapter$ViewHolder viewHolder, int i) {
        final AppModel model = (AppModel) visibleModels.get(i);

        // The old listener is cleared first, because a reused holder still carries the listener
        // bound to its previous model.
        viewHolder.itemButton.setOnClickListener(null);
        viewHolder.itemButton.setText(model.label);
        // The button is re-enabled here because onToggleClicked disables it on a row that is about
        // to be removed, and the holder may be reused.
        viewHolder.itemButton.setClickable(true);

        viewHolder.toggleButton.setChecked(model.monitored);
        viewHolder.icon.setImageDrawable(model.loadIcon(packageManager));
        // The listener keeps the model from bind time and finds its position at click time.
        viewHolder.itemButton.setOnClickListener(v -> onToggleClicked(model, viewHolder, visibleModels.indexOf(model), v));
    }

    /**
     * The toggle order is to flip the model's flag, mirror it on the switch, and send LOCK_APP or
     * UNLOCK_APP with whether position i lies in the popular section. Then AppLockService.a or b
     * is called with the package name, depending on the new state. Finally the fragment is posted
     * to the activity's events; other AppListFragment instances receive it in p() and refresh
     * their own adapters.
     */
    final void onToggleClicked(AppModel model, AppListFragment$AppLockRecyclerViewAdapter$ViewHolder viewHolder, int i,
            View v) {
        final boolean monitored = !model.monitored;
        model.monitored = monitored;
        viewHolder.toggleButton.setChecked(monitored);

        final String packageName = model.info.activityInfo.packageName;
        final String event = monitored ? "LOCK_APP" : "UNLOCK_APP";
        fragment.presenter.trackEvent(event,
                "package_name", packageName,
                "in_top_section", isInPopularSection(i));

        if (monitored) {
            AppLockService.a(fragment.h(), packageName);
        } else {
            AppLockService.b(fragment.h(), packageName);
        }

        // The app no longer belongs in this list, remove it after a short delay
        if (!fragment.listType.matches(model)) {
            // Disabling the button stops a second tap from toggling the row back during the 200 ms
            // before removal.
            viewHolder.itemButton.setClickable(false);
            e.a_2
                    .a(200L, TimeUnit.MILLISECONDS)
                    .a(((com.d.a.a.a_2) fragment.h()).a(com.d.a.a_2.PAUSE))
                    .a(e.a.b.a_2.a())
                    .a(value -> removeAndRefresh(model, (Long) value));

        }

        ((AppListActivity) fragment.h()).getEvents().a_(fragment);
    }

    /**
     * The Long emitted after the delay is ignored. The model is removed through fragment.adapter
     * and the empty state is rechecked, so the empty view can appear once the last row goes.
     */
    private void removeAndRefresh(AppModel model, Long value) {
        fragment.adapter.removeModel(model);
        fragment.updateEmptyView();
    }

    @Override
    public Filter getFilter() {
        // A new FilterWithSections is created on each call, so filter calls do not share a Filter
        // instance.
        return new FilterWithSections(this);
    }

}
