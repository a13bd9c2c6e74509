/*
 * Binds the five view fields of a list row's holder from the row view, and clears them again in
 * unbind. Every lookup uses findOptionalView, because one holder class serves both the section
 * header layout and the app item layout, and neither layout has all five ids. An id missing from
 * the row leaves its field null. The holder's isBound check depends on exactly that null.
 */
package com.getkeepsafe.applock.ui.main;

import android.view.View;

import butterknife.ButterKnife$Finder;
import butterknife.ButterKnife$ViewBinder;

import com.getkeepsafe.applock.R;

public class AppListFragment$AppLockRecyclerViewAdapter$ViewHolder$$ViewBinder
    implements ButterKnife$ViewBinder<AppListFragment$AppLockRecyclerViewAdapter$ViewHolder> {
  @Override public void bind(ButterKnife$Finder finder, final AppListFragment$AppLockRecyclerViewAdapter$ViewHolder target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.item_button, null);
    target.itemButton = finder.castView(view, R.id.item_button, "field 'itemButton'");
    view = finder.findOptionalView(source, R.id.app_icon, null);
    target.icon = finder.castView(view, R.id.app_icon, "field 'icon'");
    view = finder.findOptionalView(source, R.id.app_monitored_switch, null);
    target.toggleButton = finder.castView(view, R.id.app_monitored_switch, "field 'toggleButton'");
    view = finder.findOptionalView(source, R.id.title, null);
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findOptionalView(source, R.id.divider, null);
    // divider is a plain View, so no cast is needed.
    target.divider = view;
  }

  @Override public void unbind(AppListFragment$AppLockRecyclerViewAdapter$ViewHolder target) {
    target.itemButton = null;
    target.icon = null;
    target.toggleButton = null;
    target.title = null;
    target.divider = null;
  }
}
