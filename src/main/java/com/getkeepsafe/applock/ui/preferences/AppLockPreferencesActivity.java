/*
 * Hosts the preferences screen in an activity with its own title and layout, gives callers a
 * factory Intent, and handles the home button by opening the app list and closing itself.
 */
package com.getkeepsafe.applock.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.getkeepsafe.applock.R;
import com.getkeepsafe.applock.permissions.PermissionChecker;
import com.getkeepsafe.applock.ui.base.BaseActivity;
import com.getkeepsafe.applock.ui.main.AppListActivity;

public class AppLockPreferencesActivity extends BaseActivity {
  public static Intent createIntent(Context context) {
    return new Intent(context, AppLockPreferencesActivity.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(getString(R.string.settings_title));
    setContentView(R.layout.activity_applock_preferences);

    final ActionBar actionBar = g();
    // The result can be null, so the call is guarded.
    if (actionBar != null) {
      actionBar.a(true);
    }
  }

  @Override
  protected void onResume() {
    // The flag is changed before the base onResume runs, and it is only ever switched off here,
    // never back on.
    if (PermissionChecker.hasPermissions(this)) {
      setPermissionPromptEnabled(false);
    }
    super.onResume();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        navigateTo(AppListActivity.newIntent(this));
        // Finishing after the navigation keeps this screen from staying on the back stack under
        // the app list.
        finish();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

}
