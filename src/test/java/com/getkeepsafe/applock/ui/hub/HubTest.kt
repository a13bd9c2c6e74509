/*
 * Tests HubActivity, which lists sibling apps with their install state and an open or install
 * button. It also shows either account details or a sign-up offer. Before each test the io
 * scheduler is replaced by trampoline so loading runs on the calling thread, and it is reset
 * afterwards. Row views only exist once the RecyclerView is measured and laid out, which rows()
 * forces.
 */
package com.getkeepsafe.applock.ui.hub

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper.getMainLooper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.ui.settings.view.AccountSettingsActivity
import com.getkeepsafe.applock.ui.signup.SignupActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.getkeepsafe.core.common.storage.manifest.account.state.AccountState as Manifest

@RunWith(RobolectricTestRunner::class)
class HubTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun ioOnTheCaller() {
        // trampoline runs io work on the calling thread, so the data is loaded by the time open()
        // returns.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    private fun open(): HubActivity {
        val activity = Robolectric.buildActivity(HubActivity::class.java, HubActivity.createIntent(app)).setup().get()
        shadowOf(getMainLooper()).idle()
        return activity
    }

    private fun HubActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * measure(0, 0) passes unspecified specs, and the layout is 1000 by 2000 px, so the
     * RecyclerView creates its child views. Only rows that fit in that height appear.
     */
    private fun HubActivity.rows(): List<View> = findViewById<RecyclerView>(R.id.recycler_view).let { list ->
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Clicks the account button and returns the class name of the activity it started, or null if
     * the intent had no component.
     */
    private fun HubActivity.managedAccountTarget(): String? {
        findViewById<View>(R.id.button_manage_account).performClick()
        return shadowOf(this).nextStartedActivity.component?.className
    }

    @Test
    fun showsInstallStatesAndOpensOrInstalls() {
        // The photos app is installed with a launcher screen; the VPN app is not.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.kii.safe" })
        val launcher = ComponentName("com.kii.safe", "com.kii.safe.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        // The open button of the photos row resolves to this launcher component.
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = open()
        assertEquals("Apps", activity.findViewById<Toolbar>(R.id.toolbar).title.toString())

        // Rows come in a fixed order: the photos app, the VPN app, then this app itself. This app
        // is installed and has no button.
        val (photos, vpn, appLock) = activity.rows()
        assertEquals(listOf("Installed", "Not installed", "Installed"), listOf(photos, vpn, appLock).map { it.text(R.id.app_install_state) })
        assertEquals(View.GONE, appLock.findViewById<View>(R.id.app_button).visibility)

        photos.findViewById<View>(R.id.app_button).performClick()
        assertEquals(launcher, shadowOf(activity).nextStartedActivity.component)
        vpn.findViewById<View>(R.id.app_button).performClick()
        // A missing app's button opens the store page for its package, with a referrer naming this
        // app's hub as the source.
        assertEquals("market://details?id=com.getkeepsafe.vpn&referrer=utm_source%3Dcom.getkeepsafe.applock-hub",
                shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun withoutAnAccountOffersSignup() {
        val activity = open()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.email_container).visibility)
        assertEquals("Create account", activity.text(R.id.button_manage_account))
        assertEquals(app.getString(R.string.activity_hub_account_explanation), activity.text(R.id.account_status))
        assertEquals(SignupActivity::class.java.name, activity.managedAccountTarget())
    }

    @Test
    fun withAnAccountShowsItAndManagesIt() {
        // The account is read from two places: the HAS_ACCOUNT flag in the app_start preferences,
        // and the AccountState manifest holding credentials and profile. The test fills both.
        app.prefs("com.getkeepsafe.applock.app_start").edit().putBoolean("HAS_ACCOUNT", true).commit()
        Manifest(app).run {
            account().setCredentials("token", "tracking")
            profile().setEmail("me@example.com")
            profile().setUsername("me")
        }
        val activity = open()

        assertEquals("me@example.com", activity.text(R.id.user_email))
        // No verification is recorded for the email, so the unverified marker shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.user_email_unverified).visibility)
        assertEquals("me", activity.text(R.id.username))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.account_status).visibility)
        assertEquals("Manage account", activity.text(R.id.button_manage_account))
        assertEquals(AccountSettingsActivity::class.java.name, activity.managedAccountTarget())
    }
}
