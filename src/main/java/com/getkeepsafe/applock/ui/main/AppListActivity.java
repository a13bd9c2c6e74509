/*
 * Main screen with a toolbar, three tabbed pages of app lists built from the AppListFilter values
 * ALL, LOCKED and UNLOCKED, and a search layout shown and hidden with reveal and conceal
 * animations. onCreate binds views, injects dependencies, builds the pager and tabs, and creates
 * the app list model and an event subject, which getModelState and getEvents expose. onResume
 * refreshes the model, and each change to the search text is sent to the pager's fragments of type
 * du. The overflow menu opens search, settings, the PictureVisibility launcher or a support email.
 */
package com.getkeepsafe.applock.ui.main;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.du;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.getkeepsafe.applock.App;
import com.getkeepsafe.applock.R;
import com.getkeepsafe.applock.analytics.AnalyticsTracker;
import com.getkeepsafe.applock.di.ActivityModule;
import com.getkeepsafe.applock.di.ComponentHolder;
import com.getkeepsafe.applock.permissions.PermissionChecker;
import com.getkeepsafe.applock.ui.base.BaseActivity;
import com.getkeepsafe.applock.ui.main.model.AppListModel;
import com.getkeepsafe.applock.ui.preferences.AppLockPreferencesActivity;
import com.getkeepsafe.applock.util.DimensionUtils;
import com.getkeepsafe.applock.util.PictureVisibility;
import com.getkeepsafe.applock.util.ViewUtils;
import com.getkeepsafe.applock.views.CircleRevealFrameLayout;

import java.util.List;

import javax.inject.Inject;

public class AppListActivity extends BaseActivity
        implements TabLayout.OnTabSelectedListener, ComponentHolder {
    @Inject InputMethodManager inputMethodManager;
    @Inject public AnalyticsTracker tracker;

    @Bind(R.id.toolbar) Toolbar mToolbar;
    @Bind(R.id.viewpager) ViewPager mViewPager;
    @Bind(R.id.tab_layout) TabLayout mTabLayout;
    @Bind(R.id.search_layout) CircleRevealFrameLayout mSearchLayout;
    @Bind(R.id.search_close) View mSearchCloseButton;
    @Bind(R.id.search_clear) View mSearchClearButton;
    @Bind(R.id.search_text) EditText mSearchEditText;

    /**
     * Set by showSearch and reused by hideSearch, so the conceal animation ends at the point where
     * the reveal began; before any showSearch it is (0, 0).
     */
    private Point searchRevealCenter = new Point(0, 0);
    private AppListPresenter presenter;

    private TabPagerAdapter pagerAdapter;
    private AppListModel model;
    /**
     * Assigned in onCreate and returned by getEvents, so it is null before onCreate runs.
     */
    private e.i.c_2 stateSubject;

    /**
     * Returns the presenter, created on first use by getPresenter.
     */
    @Override public Object getComponent() {
        return getPresenter();
    }

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, AppListActivity.class);
        // SINGLE_TOP together with REORDER_TO_FRONT brings an existing instance of this screen
        // forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_app_list);
        // Views are bound before setSupportActionBar, setupPager and setupTabs, which all use the
        // bound fields.
        ButterKnife.bind(this);
        App.getInstance().getAppComponent()
                .plus(new ActivityModule(this))
                .inject(this);

        setSupportActionBar(mToolbar);
        // The pager adapter must exist before setupTabs, because the tabs are built from it.
        setupPager();
        setupTabs();

        this.model = new AppListModel(this);
        this.stateSubject = e.i.c_2.g();

        // The search layout starts hidden; showSearch makes it visible just before the reveal
        // animation starts.
        this.mSearchLayout.setVisibility(View.INVISIBLE);
    }

    private void setupPager() {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // The order of addFragment calls sets the order of pages and tabs: all, locked, unlocked.
        pagerAdapter.addFragment(AppListFragment.newInstance(AppListFilter.ALL), AppListFilter.ALL.getTitle(this))
                .addFragment(AppListFragment.newInstance(AppListFilter.LOCKED), AppListFilter.LOCKED.getTitle(this))
                .addFragment(AppListFragment.newInstance(AppListFilter.UNLOCKED), AppListFilter.UNLOCKED.getTitle(this));
        mViewPager.setAdapter(pagerAdapter);
    }

    private void setupTabs() {
        mTabLayout.setupWithViewPager(mViewPager);
        // onTabSelected moves the pager to the tapped tab's position itself.
        mTabLayout.setOnTabSelectedListener(this);
    }

    public e.a_2 getModelState() {
        return model.getAppsObservable();
    }

    public e.i.e_2 getEvents() {
        return stateSubject;
    }

    @Override protected void onResume() {
        // The flag is cleared before super.onResume is called, so it is already updated when the
        // base implementation runs.
        if (PermissionChecker.check(this)) {
            setLockRequired(false);
        }

        super.onResume();
        tracker.track("VIEW_APP_LOCK");
        model.refresh();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Releases the model created in onCreate, which ties its lifetime to this activity.
        model.release();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // Sets again the lock flag that onResume may have cleared, after the default back handling
        // has run.
        BaseActivity.setLockRequired(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_app_list, menu);

        if (PictureVisibility.isInstalled(this)) {
            menu.removeItem(R.id.hide_pictures);
        }

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other id is passed on to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.search:
                showSearch();
                break;

            case R.id.settings:
                startInternalActivity(AppLockPreferencesActivity.createIntent(this));
                break;

            case R.id.hide_pictures:
                tracker.track("OVERFLOW_HIDE_PICTURES_CLICK");
                PictureVisibility.launch(this, "applock_overflow");
                break;

            case R.id.contact_support:
                sendSupportEmail();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void showSearch() {
        this.mSearchLayout.setVisibility(View.VISIBLE);
        // The reveal center is the clear button's center moved 24dp to the left by the negative x
        // offset.
        this.searchRevealCenter = ViewUtils.getCenter(this.mSearchClearButton);
        this.searchRevealCenter.offset(DimensionUtils.dpToPx(this, -24), 0);

        Animator animator = this.mSearchLayout
                .reveal(searchRevealCenter.x, searchRevealCenter.y);
        // Both animations last 200 ms; showing accelerates and hiding decelerates.
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(new ShowSearchAnimatorListener(this));
        animator.start();
    }

    @OnClick(R.id.search_close) public void hideSearch() {
        Animator animator = this.mSearchLayout
                .conceal(searchRevealCenter.x, searchRevealCenter.y);
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new HideSearchAnimatorListener(this));
        animator.start();
    }

    @OnClick(R.id.search_clear) public void clearSearch() {
        this.mSearchEditText.getText().clear();
    }

    @OnTextChanged(R.id.search_text)
    public void onSearchChange(CharSequence text) {
        boolean empty = TextUtils.isEmpty(text);
        // Empty text dims the clear button to 0.38 alpha and disables it; otherwise it shows at
        // 0.54 alpha and is enabled.
        mSearchClearButton.setAlpha(empty ? 0.38f : 0.54f);
        mSearchClearButton.setEnabled(!empty);
        // Only fragments held by the adapter that are instances of du receive the text, through b.
        for (android.support.v4.app.o fragment : (List<android.support.v4.app.o>) this.pagerAdapter.getFragments()) {
            if (fragment instanceof du) {
                ((du) fragment).b(text.toString());
            }
        }
    }

    private void sendSupportEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        // ACTION_SENDTO with a bare mailto: URI limits matches to email apps, and EXTRA_EMAIL
        // supplies the recipient.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });

        // resolveActivity returns null when no app can handle the intent; a toast is shown then,
        // instead of calling startActivity and letting it throw ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(AppListActivity.this,
                    getString(R.string.error_no_email_clients), Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onTabSelected(TabLayout.Tab tab) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override public void onTabUnselected(TabLayout.Tab tab) {}

    @Override public void onTabReselected(TabLayout.Tab tab) {}

    /**
     * Built from a new activity-scoped component on the first call and cached after that; this
     * component is separate from the one used for injection in onCreate.
     */
    public AppListPresenter getPresenter() {
        if (presenter == null) {
            presenter = App.getInstance().getAppComponent().plus(new ActivityModule(this));
        }

        return presenter;
    }
}
