/*
 * Connects the views in AppListActivity's layout to its fields and attaches listeners to the
 * search controls. bind looks up each id through Finder with findRequiredView, so a missing view
 * fails binding instead of leaving a field null. Where a field has a narrower type, bind casts the
 * view to it. The close and clear buttons get click listeners and the search text gets a text
 * watcher, each built with this binder and the target. unbind nulls all seven fields but leaves
 * the listeners attached to the views.
 */
package com.getkeepsafe.applock.ui.main;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.getkeepsafe.applock.R;

public class AppListActivity$$ViewBinder implements ViewBinder<AppListActivity> {
  @Override public void bind(final Finder finder, final AppListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewpager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.tab_layout, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.tab_layout, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.search_layout, "field 'mSearchLayout'");
    target.mSearchLayout = finder.castView(view, R.id.search_layout, "field 'mSearchLayout'");
    // The close and clear buttons are stored as plain View fields, so they are assigned without a
    // cast.
    view = finder.findRequiredView(source, R.id.search_close, "field 'mSearchCloseButton' and method 'hideSearch'");
    target.mSearchCloseButton = view;
    view.setOnClickListener(new SearchCloseListener(this, target));
    view = finder.findRequiredView(source, R.id.search_clear, "field 'mSearchClearButton' and method 'clearSearch'");
    target.mSearchClearButton = view;
    view.setOnClickListener(new SearchClearListener(this, target));
    view = finder.findRequiredView(source, R.id.search_text, "field 'mSearchEditText' and method 'onSearchChange'");
    // The text watcher is added to the view found above, after the field is set, so it watches the
    // same EditText the field holds.
    target.mSearchEditText = finder.castView(view, R.id.search_text, "field 'mSearchEditText'");
    ((TextView) view).addTextChangedListener(new SearchTextWatcher(this, target));
  }

  @Override public void unbind(AppListActivity target) {
    target.mToolbar = null;
    target.mViewPager = null;
    target.mTabLayout = null;
    target.mSearchLayout = null;
    target.mSearchCloseButton = null;
    target.mSearchClearButton = null;
    target.mSearchEditText = null;
  }
}
