/*
 * Holds the views of one row, which is either a section header or an app item, and binds them by
 * id when the holder is constructed. isBound is true only when both title and divider were found.
 * The adapter uses that result to choose between header binding and item binding.
 */
package com.getkeepsafe.applock.ui.main;

import android.support.v7.widget.dc;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.getkeepsafe.applock.R;

public class AppListFragment$AppLockRecyclerViewAdapter$ViewHolder extends dc {

    // Only the section header layout has a title and a divider
    public boolean isBound() {
        return title != null && divider != null;
    }

    final AppListFragment$AppLockRecyclerViewAdapter adapter;
    @Bind(R.id.item_button)
    public Button itemButton;
    @Bind(R.id.app_icon)
    public ImageView icon;
    @Bind(R.id.app_monitored_switch)
    public CompoundButton toggleButton;
    @Bind(R.id.title)
    public TextView title;
    @Bind(R.id.divider)
    public View divider;

    public AppListFragment$AppLockRecyclerViewAdapter$ViewHolder(AppListFragment$AppLockRecyclerViewAdapter adapter,
            View view) {
        super(view);
        this.adapter = adapter;
        // Binding must follow super(view). Ids that are absent from this row's layout leave their
        // fields null, and isBound reads those nulls.
        ButterKnife.bind(this, view);
    }
}
