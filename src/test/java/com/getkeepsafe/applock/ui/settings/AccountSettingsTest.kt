/*
 * Robolectric tests for the account settings screen after a finished sign-up. Setup writes the
 * sign-up flag and the stored credentials, email and username. It then opens the activity and
 * idles the main looper so the first load has landed. Helpers lay out the email list by hand to
 * read its rows, fill the latest MaterialDialog's input and press its positive button, and drive a
 * row's popup menu through its shadow. Every step that sets off work is followed by idling the
 * main looper. The IO scheduler is a trampoline, so account work finishes on the calling thread
 * before the next assertion.
 */
package com.getkeepsafe.applock.ui.settings

import android.os.Looper.getMainLooper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.ui.settings.view.AccountSettingsActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import com.getkeepsafe.core.common.storage.manifest.account.state.AccountState as Manifest

@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<AccountSettingsActivity>
    private lateinit var activity: AccountSettingsActivity

    @Before
    fun signUpAndOpen() {
        // Trampoline runs IO work on the current thread, so account calls complete synchronously.
        // resetSchedulers undoes this after each test.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // What a finished sign-up leaves on the device.
        app.prefs("com.getkeepsafe.applock.app_start").edit().putBoolean("HAS_ACCOUNT", true).commit()
        // Writes the credentials, email and username that the screen reads back when it opens.
        Manifest(app).run {
            account().setCredentials("token", "tracking")
            profile().setEmail("me@example.com")
            profile().setUsername("me")
        }
        controller = Robolectric.buildActivity(AccountSettingsActivity::class.java,
                AccountSettingsActivity.createIntent(app)).setup()
        activity = controller.get()
        // Runs the callbacks posted by the first load, so the username and the email row are in
        // place when a test starts.
        shadowOf(getMainLooper()).idle()
    }

    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    /**
     * A RecyclerView under test has no window size, so it is measured and laid out at 1000x2000 by
     * hand before its children are read; without this step childCount stays 0. Only bound rows
     * come back, which is enough for the few emails these tests use.
     */
    private fun rows(): List<View> = activity.findViewById<RecyclerView>(R.id.email_recycler_view).let { list ->
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * single() fails the test when the address has no row or more than one, so it also catches a
     * row that was added twice.
     */
    private fun row(email: String) = rows().single { it.text(R.id.email_text) == email }

    private fun dialogWith(input: String): MaterialDialog {
        // Takes the most recently opened dialog, so it must be called after the click that opens
        // it. Calling it twice in a row returns the same dialog with new text.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.inputEditText!!.setText(input)
        return dialog
    }

    private fun MaterialDialog.ok() {
        getActionButton(DialogAction.POSITIVE).performClick()
        // Idling lets the results posted after the positive action, such as a toast or a list
        // refresh, reach the main thread before anything is asserted.
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Clicks the row's menu button, then calls the popup's item listener directly with the chosen
     * item, as a touch on that item would.
     */
    private fun menuAction(email: String, item: Int) {
        row(email).findViewById<View>(R.id.email_button).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun showsTheSignedUpAccount() {
        assertEquals("me", activity.findViewById<TextView>(R.id.setting_username_content).text.toString())
        val row = rows().single()
        assertEquals("me@example.com", row.text(R.id.email_text))
        assertEquals("Unverified", row.text(R.id.email_status_text))
        // The only address on the account is the primary one, and its row hides the menu button.
        assertEquals(View.GONE, row.findViewById<View>(R.id.email_button).visibility)
    }

    @Test
    fun addsAValidEmailAndMakesItPrimary() {
        // The record listeners of the first resume end at its pause, so the row is added once.
        controller.pause().resume()
        shadowOf(getMainLooper()).idle()
        activity.findViewById<View>(R.id.button_email).performClick()
        val dialog = dialogWith("not an email")
        // The positive button stays disabled while the input is not an email address, so text like
        // this can never be submitted.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled)
        dialogWith("new@example.com").ok()

        assertEquals("Email added. Check your inbox to verify it.", ShadowToast.getTextOfLatestToast())
        // The verification mail is logged under the tag Accounts, and its link is the text after
        // ": ". single() makes sure exactly one mail went to this address.
        val mail = ShadowLog.getLogsForTag("Accounts").single { it.msg.startsWith("Verification mail to new@example.com: ") }
        assertEquals(View.VISIBLE, row("new@example.com").findViewById<View>(R.id.email_button).visibility)
        assertEquals(2, rows().size)
        row("new@example.com").findViewById<View>(R.id.email_button).performClick()
        // An unverified address offers no make-primary item in its menu.
        assertNull(ShadowPopupMenu.getLatestPopupMenu().menu.findItem(R.id.make_primary))

        // The user opens the mail's link; the next refresh shows the address verified.
        assertTrue(Manifest(app).followVerificationLink(mail.msg.substringAfter(": ")))
        // Pausing and resuming reloads the account, which picks up the verification that was made
        // directly in storage.
        controller.pause().resume()
        shadowOf(getMainLooper()).idle()
        // The status text is hidden once the address is verified.
        assertEquals(View.GONE, row("new@example.com").findViewById<View>(R.id.email_status_text).visibility)

        menuAction("new@example.com", R.id.make_primary)
        // After the swap the new address is primary, so its button hides and the old primary's
        // button shows.
        assertEquals(View.GONE, row("new@example.com").findViewById<View>(R.id.email_button).visibility)
        assertEquals(View.VISIBLE, row("me@example.com").findViewById<View>(R.id.email_button).visibility)

        // The address is not on the account, so the request fails and the screen reports it with a
        // toast instead of changing a row.
        activity.makeEmailPrimary("gone@example.com")
        shadowOf(getMainLooper()).idle()
        assertEquals("Could not make this email primary", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editsAndRemovesASecondaryEmail() {
        activity.findViewById<View>(R.id.button_email).performClick()
        dialogWith("second@example.com").ok()

        menuAction("second@example.com", R.id.edit_email)
        // The edit dialog opens with the current address already filled in.
        assertEquals("second@example.com", (ShadowDialog.getLatestDialog() as MaterialDialog).inputEditText!!.text.toString())
        dialogWith("changed@example.com").ok()
        assertEquals("Email changed. Check your inbox to verify it.", ShadowToast.getTextOfLatestToast())
        // Editing replaces the address in place and keeps the order: primary first, then the
        // changed address.
        assertEquals(listOf("me@example.com", "changed@example.com"), rows().map { it.text(R.id.email_text) })

        menuAction("changed@example.com", R.id.remove_email)
        assertEquals("Email removed", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("me@example.com"), rows().map { it.text(R.id.email_text) })
        // Checks the stored account itself, read with a blocking call, and not only the list on
        // screen.
        assertEquals(listOf("me@example.com"), App.requireGlobals().accounts.account().blockingGet().emails().map { it.address })
    }

    @Test
    fun changesTheUsername() {
        activity.findViewById<View>(R.id.button_username).performClick()
        // An empty name leaves the positive button disabled.
        assertFalse(dialogWith("").getActionButton(DialogAction.POSITIVE).isEnabled)
        dialogWith("New Name").ok()

        assertEquals("New Name", activity.findViewById<TextView>(R.id.setting_username_content).text.toString())
        // The new name is written to the stored profile as well as shown on screen.
        assertEquals("New Name", Manifest(app).profile().username)
    }
}
