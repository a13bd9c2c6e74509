/*
 * Tests the account sign-up and log-in screen against a local AccountsServer, along with the
 * login-link relay activity and the change-password screen. Before each test the app is pointed at
 * the server through a system property. The RxJava io scheduler is swapped for trampoline, so
 * requests finish on the test thread before the looper is idled; both are undone afterwards.
 * Start-up state lives in two named preference files, one for sign-up flags and one for account
 * data. The step the screen opens on follows those files, the stored password and the overlay
 * permission.
 */
package com.getkeepsafe.applock.ui.signup

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.account.api.AccountApiActions
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.ui.main.view.AppListActivity
import com.getkeepsafe.core.common.storage.manifest.account.state.AccountState
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import server.accounts.AccountsServer

@RunWith(RobolectricTestRunner::class)
class SignupTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each access opens the named file again and sees what the activity has committed.
     */
    private val appStart get() = app.prefs("com.getkeepsafe.applock.app_start")
    private val account get() = app.prefs("com.getkeepsafe.applock.account")
    /**
     * Created along with the test instance. JUnit 4 makes a new instance for each test method, so
     * every test gets its own server, which stop() shuts down.
     */
    private val server = AccountsServer().start()

    @Before
    fun pointAtServer() {
        // The transient-error test shows that requests go to whatever URL this property holds.
        System.setProperty("applock.accounts.url", server.url)
        // Requests run at once on the test thread; their results still arrive through the main looper.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun stop() {
        // Puts back the default schedulers so the trampoline override does not leak into other
        // tests.
        RxJavaPlugins.reset()
        System.clearProperty("applock.accounts.url")
        server.stop()
    }

    private fun startSignup(intent: Intent = SignupActivity.createIntent(app)) =
            Robolectric.buildActivity(SignupActivity::class.java, intent).setup().get()

    /**
     * These helpers act on a view, not the activity, so they work on the container that holds
     * whichever step is shown.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun View.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(getMainLooper()).idle()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Same keypad walk as in the first-run tests: each digit minus '0' picks its key, and submit
     * ends the entry.
     */
    private fun View.enterPin(pin: String) {
        val keys = listOf(R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine)
        pin.forEach { click(keys[it - '0']) }
        click(R.id.pin_entry_submit_button)
    }

    /**
     * Lookups go through this container, so they find the views of the step currently shown.
     */
    private val SignupActivity.screen: View get() = findViewById(R.id.container)

    private fun setPassword(password: String) = app.prefs().edit().putString(PreferenceKeys.MASTER_PASSWORD, password).commit()

    @Test
    fun startStepFollowsCodePasswordAccountAndPermissions() {
        var screen = startSignup().screen
        assertNotNull(screen.findViewById(R.id.create_account))
        // A fresh start shows the create-account step and records the install version and the
        // HUB_ONBOARDING_FINISHED flag.
        assertEquals(46, app.prefs().getInt(PreferenceKeys.INSTALL_VERSION_CODE, 0))
        assertTrue(app.prefs().getBoolean("HUB_ONBOARDING_FINISHED", false))

        appStart.edit().putBoolean("HAS_ACCOUNT", true).commit()
        // With HAS_ACCOUNT set but no password, the screen opens on PIN entry.
        assertNotNull(startSignup().screen.findViewById(R.id.pin_entry_pin_field))

        appStart.edit().putBoolean("ACCESS_CODE_REQUIRED", true).commit()
        screen = startSignup().screen
        // HAS_ACCOUNT is still set, yet ACCESS_CODE_REQUIRED wins and shows an empty access-code
        // field.
        assertEquals("", screen.text(R.id.access_code))

        appStart.edit().clear().commit()
        setPassword("1234")
        screen = startSignup().screen
        // With no flags and a stored password but no overlay permission, the overlay-permission
        // step comes first.
        assertEquals("Allow display over other apps", screen.text(R.id.header_text))

        ShadowSettings.setCanDrawOverlays(true)
        // Once overlay is allowed, the missing account sends the screen back to create-account.
        assertNotNull(startSignup().screen.findViewById(R.id.create_account))
    }

    @Test
    fun signupStoresCredentialsAndProfileThenThePasswordOpensTheAppList() {
        val activity = startSignup()
        activity.screen.type(R.id.enter_email, "not an email")
        activity.screen.click(R.id.create_account)
        assertEquals("Please enter a valid email address", activity.screen.text(R.id.error_text))

        // Mixed case plus a trailing space: the stored address keeps its case without the space,
        // and the username is the part before '@', here "Me".
        activity.screen.type(R.id.enter_email, "Me@Example.com ")
        activity.screen.click(R.id.create_account)
        assertTrue(appStart.getBoolean("HAS_ACCOUNT", false))
        assertNotNull(account.getString("token", null))
        assertNotNull(account.getString("tracking_id", null))
        assertEquals("Me", account.getString("username", null))
        assertTrue(account.getString("emails", null)!!.contains("\"Me@Example.com\""))

        // No password yet: it is set next, then the app list opens.
        activity.screen.enterPin("2580")
        activity.screen.enterPin("2580")
        assertEquals("2580", app.prefs().getString(PreferenceKeys.MASTER_PASSWORD, null))
        assertEquals(AppListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun accessCodeForAnExistingAccountThenRedeemLogsIn() {
        // Creates the account on the server through the real API action; blockingAwait waits for
        // it to complete.
        AccountApiActions.signup(app, "me@example.com", "me", null, OkHttpClient(), AccountState(app)).blockingAwait()
        // Another device: no account state and no sign-up flags.
        account.edit().clear().commit()
        appStart.edit().clear().commit()
        setPassword("1234")
        ShadowSettings.setCanDrawOverlays(true)

        val activity = startSignup()
        activity.screen.type(R.id.enter_email, "me@example.com")
        activity.screen.click(R.id.log_in)
        // Logging in with an existing email does not log in at once; it sets ACCESS_CODE_REQUIRED
        // and leaves HAS_ACCOUNT false.
        assertTrue(appStart.getBoolean("ACCESS_CODE_REQUIRED", false))
        assertFalse(appStart.getBoolean("HAS_ACCOUNT", false))
        // The server keeps the code it issued for the address, so the test can read it.
        val code = server.lastCode("me@example.com")!!

        // Picks whichever fixed code differs from the issued one, so this attempt is sure to be
        // wrong: if 111111 was issued, 222222 is typed.
        activity.screen.type(R.id.access_code, if (code == "111111") "222222" else "111111")
        activity.screen.click(R.id.log_in)
        // A rejected code shows the 403 status in the error text, offers no retry and stores no
        // token.
        assertTrue(activity.screen.text(R.id.error_text).endsWith("403 Forbidden"))
        assertEquals(View.GONE, activity.screen.findViewById<View>(R.id.retry).visibility)
        assertNull(account.getString("token", null))

        activity.screen.type(R.id.access_code, code)
        activity.screen.click(R.id.log_in)
        // The correct code sets HAS_ACCOUNT, clears ACCESS_CODE_REQUIRED, stores a token and opens
        // the app list.
        assertTrue(appStart.getBoolean("HAS_ACCOUNT", false))
        assertFalse(appStart.getBoolean("ACCESS_CODE_REQUIRED", false))
        assertNotNull(account.getString("token", null))
        assertEquals(AppListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun transientServerErrorOffersRetry() {
        // A MockWebServer takes the place of the accounts server by overriding the same property;
        // use closes it at the end.
        MockWebServer().use { web ->
            System.setProperty("applock.accounts.url", web.url("/").toString())
            // Responses are served in order: the first request gets 503 and the retried one gets
            // 400.
            web.enqueue(MockResponse().setResponseCode(503))
            web.enqueue(MockResponse().setResponseCode(400))
            val screen = startSignup().screen
            screen.type(R.id.enter_email, "me@example.com")
            screen.click(R.id.create_account)
            assertTrue(screen.text(R.id.error_text).contains("503"))
            // The 503 shows the Retry button.
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.retry).visibility)

            screen.click(R.id.retry)
            // Two requests prove that Retry sent the request again.
            assertEquals(2, web.requestCount)
            assertTrue(screen.text(R.id.error_text).contains("400"))
            // The 400 that answers the retry hides the Retry button.
            assertEquals(View.GONE, screen.findViewById<View>(R.id.retry).visibility)
        }
    }

    @Test
    fun loginLinkOpensRedeemWithItsCodeOrTheAppListWithAnAccount() {
        // Builds the relay from a VIEW intent for the link, asserts that it finishes, and returns
        // the intent it started.
        fun follow(link: String) = Robolectric.buildActivity(AppSchemeReceivingActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get().let {
            // The relay activity never stays on the back stack.
            assertTrue(it.isFinishing)
            shadowOf(it).nextStartedActivity
        }

        val started = follow("applock://app/login?code=654321")
        assertEquals(SignupActivity::class.java.name, started.component!!.className)
        assertEquals("654321", startSignup(started).screen.text(R.id.access_code))
        // A code given as the link's path segment also arrives, in the ARG_ACCESS_CODE extra of
        // the started intent.
        assertEquals("777777", follow("applock://app/777777").getStringExtra("ARG_ACCESS_CODE"))

        appStart.edit().putBoolean("HAS_ACCOUNT", true).commit()
        // With HAS_ACCOUNT set, the same login link opens the app list instead of the sign-up
        // screen.
        assertEquals(AppListActivity::class.java.name, follow("applock://app/login?code=654321").component!!.className)
    }

    @Test
    fun changePasswordStoresTheNewPasswordAndCloses() {
        setPassword("1234")
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java,
                ChangePasswordActivity.createIntent(app, false)).setup().get()
        val screen = activity.findViewById<View>(R.id.container)
        screen.enterPin("5678")
        screen.enterPin("5678")
        assertEquals("5678", app.prefs().getString(PreferenceKeys.MASTER_PASSWORD, null))
        assertTrue(activity.isFinishing)
        // Two matching entries store the new password and close the screen without starting
        // anything.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
