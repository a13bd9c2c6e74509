package com.getkeepsafe.applock.switchboard

import android.content.Context
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getIntPref
import com.getkeepsafe.applock.preferences.prefs
import org.json.JSONObject
import timber.log.Timber

/**
 * Cohorts are persisted in preferences. The switchboard config kept in memory takes precedence
 * over them once assignCohort has accepted it.
 */
class AdExperiment(private val analytics: AnalyticsHub) {
    companion object {
        // Cohort values
        const val COHORT_UNASSIGNED = 0
        const val COHORT_TREATMENT_A = 2
        const val COHORT_TREATMENT_B = 3
        // Cohorts from this value upwards are not assigned
        const val COHORT_LIMIT = 4
        // Installs with a lower initial version code are not assigned a cohort
        const val MAX_INSTALL_VERSION_CODE = 34
        // The experiment name as defined in switchboard
        const val EXPERIMENT_NAME = "ad_experiment_1"
        // The key of the cohort in the experiment's values
        const val COHORT_KEY = "cohort"
    }

    private var config: JSONObject? = null

    /**
     * Stays null until assignCohort stores a config. A config without COHORT_KEY yields
     * COHORT_UNASSIGNED.
     */
    private val cachedCohort: Int? get() = config?.optInt(COHORT_KEY, COHORT_UNASSIGNED)

    fun isInExperiment(context: Context): Boolean {
        val experimentCohort = getCohort(context)
        // Only cohorts 2 and 3 count as in the experiment. Any other value, including 0, does not.
        return experimentCohort == COHORT_TREATMENT_A
                || experimentCohort == COHORT_TREATMENT_B
    }

    fun getCohort(context: Context): Int {
        return cachedCohort ?: context.prefs().getInt(PreferenceKeys.ADS_EXPERIMENT_COHORT, COHORT_UNASSIGNED)
    }

    fun assignCohort(switchboard: Switchboard, context: Context) {
        // We don't want to re-assign a cohort for folks that have already installed the app.
        val prefs = context.prefs()
        // A missing install version code reads as 0, so such installs are never assigned.
        if (prefs.getIntPref(PreferenceKeys.INSTALL_VERSION_CODE) >= MAX_INSTALL_VERSION_CODE) {
            // Check if we're in the experiment.
            if (!switchboard.isExperimentActive(context, EXPERIMENT_NAME)) {
                if (Timber.treeCount() > 0) Timber.d("Ads experiment: Not in experiment")
                saveCohort(context, COHORT_UNASSIGNED)
                return
            }

            // Load experiment configuration.
            val conf = switchboard.getExperimentValues(context, EXPERIMENT_NAME)

            // Now that we're in the experiment, assign the cohort.
            val assignedCohort = conf?.optInt(COHORT_KEY, COHORT_UNASSIGNED) ?: COHORT_UNASSIGNED
            val storedCohort = prefs.getInt(PreferenceKeys.ADS_EXPERIMENT_COHORT, COHORT_UNASSIGNED)

            // Cohorts of 4 or more are ignored. A positive stored cohort is kept unless
            // switchboard sends 0. Stored 2 with assigned 3 changes nothing; stored 0 with
            // assigned 3 saves 3.
            if (assignedCohort < COHORT_LIMIT && (assignedCohort == COHORT_UNASSIGNED || storedCohort <= COHORT_UNASSIGNED)) {
                config = conf
                saveCohort(context, assignedCohort)
            }
        } else {
            if (Timber.treeCount() > 0) Timber.d("Ads experiment: Not assigning cohort due to existing install ${prefs.getIntPref(PreferenceKeys.INSTALL_VERSION_CODE)}")
        }
    }

    private fun saveCohort(c: Context, cohort: Int) {
        if (Timber.treeCount() > 0) Timber.d("Ads experiment: Assigning cohort to $cohort")
        val editor = c.prefs().edit()
        editor.putInt(PreferenceKeys.ADS_EXPERIMENT_COHORT, cohort)
        if (AppLockSettings.shouldCommit()) {
            editor.commit()
        } else {
            editor.apply()
        }
        // The analytics user property is set only for positive cohorts.
        if (cohort > COHORT_UNASSIGNED) {
            analytics.setUserProperty(EXPERIMENT_NAME, cohort)
        }
    }
}
