/*
 * Shows the settings screen from an XML preference resource, then hands each settings area to a
 * PreferenceSection object that wires up its behavior. onCreate points the preference manager at a
 * named shared-preferences file before loading the resource, and then injects the analytics
 * tracker. Each onResume records a view event, runs every section's setup against the loaded
 * preferences, and starts the lock service.
 */
package com.getkeepsafe.applock.ui.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.getkeepsafe.applock.App;
import com.getkeepsafe.applock.R;
import com.getkeepsafe.applock.analytics.AnalyticsTracker;
import com.getkeepsafe.applock.settings.PreferenceSection;
import com.getkeepsafe.applock.settings.sections.AboutSection;
import com.getkeepsafe.applock.settings.sections.EmailSection;
import com.getkeepsafe.applock.settings.sections.NewAppsSection;
import com.getkeepsafe.applock.settings.sections.PatternVisibilitySection;
import com.getkeepsafe.applock.settings.sections.RatingSection;
import com.getkeepsafe.applock.settings.sections.RelockTimeoutSection;
import com.getkeepsafe.applock.settings.sections.UnlockMethodSection;
import com.getkeepsafe.applock.settings.sections.VibrationSection;
import com.getkeepsafe.applock.services.AppLockService;

import java.util.HashMap;
import java.util.Map;

public class AppLockPreferenceFragment extends PreferenceFragment {
  /**
   * Maps each category key to its PreferenceCategory. The map lives as long as the fragment, so
   * each key is searched for in the hierarchy at most once, even across many resumes.
   */
  private Map<String, PreferenceCategory> categoryMap = new HashMap<>();
  /**
   * Sections are set up in this array order on every resume.
   */
  private PreferenceSection[] preferenceSections = {
      new UnlockMethodSection(),
      new RelockTimeoutSection(),
      new PatternVisibilitySection(),
      new VibrationSection(),
      new NewAppsSection(),
      new EmailSection(),
      new RatingSection(),
      new AboutSection(),
  };

  /**
   * Set by injection in onCreate; onResume and populatePreferences need it to be non-null.
   */
  AnalyticsTracker tracker;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before addPreferencesFromResource so the loaded preferences read and write this
    // named file instead of the default one.
    getPreferenceManager().setSharedPreferencesName("com.getkeepsafe.pickford.preferences");
    addPreferencesFromResource(R.xml.app_preferences);
    App.get().getComponent().inject(this);
  }

  @Override public void onResume() {
    super.onResume();
    tracker.track("VIEW_PREFERENCES");
    // Runs on every resume, so each section's setup runs again whenever the screen comes back to
    // the foreground.
    populatePreferences();
    AppLockService.start(getActivity());
  }

  private void populatePreferences() {
    for (PreferenceSection section : preferenceSections) {
      // Categories are looked up once and cached by key
      PreferenceCategory category = null;
      // A section whose category key is null gets a null category in setup.
      if (section.getCategoryKey() != null) {
        if (categoryMap.containsKey(section.getCategoryKey())) {
          category = categoryMap.get(section.getCategoryKey());
        } else {
          category = (PreferenceCategory) findPreference(section.getCategoryKey());
          categoryMap.put(section.getCategoryKey(), category);
        }
      }
      // Unlike categories, the main preference is looked up again on every pass.
      final Preference mainPreference = findPreference(section.getPreferenceKey());
      section.setup(getActivity(), tracker, category, mainPreference);
    }
  }
}
