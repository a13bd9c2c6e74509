/*
 * Exercises Switchboard against a local server. It covers fetching a device config into the
 * SWITCHBOARD_FILE preferences, answering experiment queries from that config, refreshing it once
 * it is older than 12 hours, and letting AdExperiment pick a cohort from it. Every server started
 * through server() is recorded in servers so the @After hook can stop it. Configs are seeded with
 * commit() so they are written before any Switchboard reads them.
 */
package com.getkeepsafe.applock.switchboard

import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.preferences.PreferenceFiles
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SwitchboardTest {
    private val context = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<SwitchboardServer>()
    /**
     * A config that marks the ad experiment inactive; tests compare the stored string to it to see
     * whether a fetch overwrote it.
     */
    private val stored = """{"ad_experiment_1":{"isActive":false}}"""

    /**
     * With no definitions the server runs on its own defaults; otherwise it is built from the
     * given definition lines.
     */
    private fun server(definitions: String? = null) =
            (if (definitions == null) SwitchboardServer() else SwitchboardServer(0, definitions)).start().also { servers += it }

    /**
     * Writes both the config and its update time, which the age check reads. commit() returns only
     * after the write.
     */
    private fun storeConfig(config: String, updated: Long) = context.prefs(PreferenceFiles.SWITCHBOARD_FILE).edit()
            .putString(PreferenceKeys.SWITCHBOARD_CONFIG, config)
            .putLong(PreferenceKeys.SWITCHBOARD_LAST_UPDATE_TIME, updated).commit()

    private fun storedConfig() = context.prefs(PreferenceFiles.SWITCHBOARD_FILE).getString(PreferenceKeys.SWITCHBOARD_CONFIG, null)

    @After
    fun stop() = servers.forEach { it.stop() }

    @Test
    fun fetchedConfigAnswersExperimentQueries() {
        val switchboard = Switchboard(server().url)
        // await() blocks until the fetch and store finish, so the queries below see the new
        // config. An unknown experiment answers with the default argument: false when omitted,
        // true when passed.
        switchboard.fetchConfigForDevice(context).await()

        assertTrue(switchboard.isExperimentActive(context, AdExperiment.EXPERIMENT_NAME))
        assertTrue(switchboard.getExperimentValues(context, AdExperiment.EXPERIMENT_NAME)!!.getInt("cohort") in 1..3)
        assertFalse(switchboard.isExperimentActive(context, "unknown"))
        assertTrue(switchboard.isExperimentActive(context, "unknown", true))
    }

    @Test
    fun serverErrorOrNonJsonBodyKeepsTheStoredConfig() {
        // The update time is now, so only the explicit fetchConfig calls below go to the network.
        storeConfig(stored, System.currentTimeMillis())
        // The stand-in refuses a request without a device id.
        Switchboard(server().url).fetchConfig(context, emptyMap()).await()
        assertEquals(stored, storedConfig())

        MockWebServer().use { web ->
            web.enqueue(MockResponse().setBody("not json"))
            // The body reaches the client (requestCount 1) but is not JSON, so the stored string
            // stays exactly as seeded.
            Switchboard(web.url("/").toString()).fetchConfig(context, mapOf("uuid" to "x")).await()
            assertEquals(1, web.requestCount)
        }
        assertEquals(stored, storedConfig())
    }

    @Test
    fun configIsFetchedAgainOnlyAfter12Hours() {
        MockWebServer().use { web ->
            val refreshed = """{"ad_experiment_1":{"isActive":true}}"""
            web.enqueue(MockResponse().setBody(refreshed))
            // With a fresh timestamp the query answers from storage and makes no request. It
            // returns false because the experiment is known, so the true default is not used.
            storeConfig(stored, System.currentTimeMillis())
            assertFalse(Switchboard(web.url("/").toString()).isExperimentActive(context, AdExperiment.EXPERIMENT_NAME, true))
            assertEquals(0, web.requestCount)

            // At 13 hours old, past the 12-hour limit, the query still answers at once from the
            // old config and starts a background fetch. takeRequest waits up to five seconds for
            // that fetch to arrive.
            storeConfig(stored, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(13))
            val switchboard = Switchboard(web.url("/").toString())
            assertFalse(switchboard.isExperimentActive(context, AdExperiment.EXPERIMENT_NAME))
            assertNotNull(web.takeRequest(5, TimeUnit.SECONDS))
            // The same instance answers from the refreshed config once it is stored.
            val end = System.currentTimeMillis() + 5000
            // Polls every 20 ms, for at most 5 s, until the fetched body has been written to
            // preferences.
            while (storedConfig() != refreshed && System.currentTimeMillis() < end) Thread.sleep(20)
            assertTrue(switchboard.isExperimentActive(context, AdExperiment.EXPERIMENT_NAME))
        }
    }

    /**
     * Seeds the default preferences with an install version code and a stored cohort (0 when
     * none). It then fetches a config offering the given cohort and lets a new AdExperiment assign
     * a cohort from it.
     */
    private fun assign(cohorts: String, installVersionCode: Int, storedCohort: Int = 0): AdExperiment {
        context.prefs().edit().putInt(PreferenceKeys.INSTALL_VERSION_CODE, installVersionCode)
                .putInt(PreferenceKeys.ADS_EXPERIMENT_COHORT, storedCohort).commit()
        val switchboard = Switchboard(server("ad_experiment_1.isActive=true\nad_experiment_1.cohorts=$cohorts").url)
        switchboard.fetchConfigForDevice(context).await()
        return AdExperiment(App.requireGlobals().analytics).also { it.assignCohort(switchboard, context) }
    }

    @Test
    fun adExperimentAssignsCohortsByItsRules() {
        // Version 42 with offered cohort 2 ends up in the experiment. Each case below changes one
        // input from this one.
        assertTrue(assign("2", 42).isInExperiment(context))
        // Installs before version code 34 are left out.
        assertEquals(AdExperiment.COHORT_UNASSIGNED, assign("2", 33).getCohort(context))
        // Cohorts from COHORT_LIMIT up are not assigned.
        assertEquals(AdExperiment.COHORT_UNASSIGNED, assign("4", 42).getCohort(context))
        // A stored cohort is kept.
        assertEquals(AdExperiment.COHORT_TREATMENT_B, assign("2", 42, storedCohort = 3).getCohort(context))
    }
}
