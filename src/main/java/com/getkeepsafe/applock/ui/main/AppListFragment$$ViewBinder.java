/*
 * Binds the five view fields of AppListFragment to views found by id in the given source, and
 * clears them again in unbind. Each lookup uses findRequiredView, which fails if the id is absent,
 * and castView then casts the view to the field's type. The quoted field name is only used to
 * describe the field if a lookup or cast fails. unbind nulls the same five fields so the fragment
 * drops its view references.
 */
package com.getkeepsafe.applock.ui.main;

import android.view.View;

import butterknife.ButterKnife$Finder;
import butterknife.ButterKnife$ViewBinder;

import com.getkeepsafe.applock.R;

public class AppListFragment$$ViewBinder implements ButterKnife$ViewBinder<AppListFragment> {
  @Override public void bind(ButterKnife$Finder finder, final AppListFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.app_list, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.app_list, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.progress_indicator, "field 'mProgressIndicator'");
    target.mProgressIndicator = finder.castView(view, R.id.progress_indicator, "field 'mProgressIndicator'");
    view = finder.findRequiredView(source, R.id.empty_container, "field 'mEmptyContainer'");
    // mEmptyContainer is a plain View, so it is stored without a cast.
    target.mEmptyContainer = view;
    view = finder.findRequiredView(source, R.id.empty_image, "field 'mEmptyImage'");
    target.mEmptyImage = finder.castView(view, R.id.empty_image, "field 'mEmptyImage'");
    view = finder.findRequiredView(source, R.id.empty_text, "field 'mEmptyText'");
    target.mEmptyText = finder.castView(view, R.id.empty_text, "field 'mEmptyText'");
  }

  @Override public void unbind(AppListFragment target) {
    target.mRecyclerView = null;
    target.mProgressIndicator = null;
    target.mEmptyContainer = null;
    target.mEmptyImage = null;
    target.mEmptyText = null;
  }
}
