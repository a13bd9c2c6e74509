/*
 * Shows and edits the user's account settings: the username, a list of email addresses and the
 * account type. Each onResume loads the account state on the io thread, fills the email list and
 * the username label, then listens to record add, remove and update streams to keep the rows
 * current. Each email row's popup menu goes through handleEmailAction to one method per action.
 * Each of those methods loads the account again, runs one operation on the io thread and reports
 * the Boolean result through showToast on the main thread. Most streams pass through the private
 * bindToLifecycle bridge so they end with the activity's lifecycle.
 */
package com.getkeepsafe.applock.ui.settings.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.annotation.StringRes
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.getkeepsafe.applock.Ids.ViewIds
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.ui.base.BaseActivity
import com.getkeepsafe.core.android.extensions.setVisibility
import com.getkeepsafe.core.android.extensions.text
import com.getkeepsafe.core.data.manifest.account.model.email.AccountInfo
import com.getkeepsafe.core.data.manifest.account.model.state.AccountState
import com.getkeepsafe.core.data.manifest.account.model.type.AccountType
import com.github.ajalt.a.a_2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class AccountSettingsActivity : BaseActivity() {
    companion object IntentFactory {
        /**
         * Builds an explicit intent for this activity with no extras, so callers need no other
         * setup.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, AccountSettingsActivity::class.java)
        }
    }

    /**
     * One adapter lives for the whole activity. onCreate attaches it to the recycler and registers
     * the row binder, and loadEmails supplies its rows.
     */
    private val emailAdapter = a_2<EmailRow>()

    // This activity is an RxLifecycle 1 provider: its RxJava 2 streams end at the event opposite to the one they start in.
    private fun <T> io.reactivex.Observable<T>.bindToLifecycle(activity: BaseActivity): io.reactivex.Observable<T> =
            takeUntil(io.reactivex.Observable.create<Unit> { e ->
                val s = rx.Observable.never<Unit>().compose(activity.bindToLifecycle<Unit>())
                        .subscribe({}, { e.onError(it) }, { e.onNext(Unit) })
                // The RxJava 1 never stream finishes only when the lifecycle transformer ends it;
                // that completion emits Unit, which stops takeUntil. Cancelling unsubscribes the
                // RxJava 1 side, so it does not outlive the RxJava 2 stream.
                e.setCancellable { s.unsubscribe() }
            })

    /**
     * Only wires views, listeners and the row binder; no account data is read here, since onResume
     * does that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_settings)
        setTitle(R.string.settings_account_title)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        val username = findViewById<Button>(ViewIds.button_username)
        username.setOnClickListener {
            // The input is limited to 1 to 100 characters, with out-of-range input shown in the
            // alert color. It is prefilled from the label's current text, and its input callback
            // is empty because only the positive button acts.
            MaterialDialog.Builder(this)
                    .title(R.string.settings_account_username_title)
                    .inputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                    .inputRangeRes(1, 100, R.color.alert)
                    .negativeText(R.string.dialog_generic_action_cancel)
                    .input(null, findViewById<TextView>(ViewIds.setting_username_content).text) { _, _ -> }
                    .onPositive { v, _ ->
                        val change = v.inputEditText?.text() ?: return@onPositive
                        val label = findViewById<TextView>(ViewIds.setting_username_content)
                        val previous = label.text
                        // The label changes at once. The stored username is set afterwards on the
                        // io thread. A failed account load puts the label back and shows an error.
                        label.text = change
                        // There is no observeOn here, so onSuccess sets the username on the io
                        // thread. For the same reason the error branch has to hop back with
                        // runOnUiThread before touching the label.
                        App.requireGlobals().accounts.account()
                                .subscribeOn(Schedulers.io())
                                .subscribeBy(
                                        onError = { runOnUiThread { label.text = previous; showToast(false) } },
                                        onSuccess = { it.username().set(change) })
                    }.show()
        }

        val email = findViewById<Button>(ViewIds.button_email)
        email.setOnClickListener {
            // alwaysCallInputCallback runs the callback on every edit, so the positive button is
            // enabled only while the trimmed text matches Patterns.EMAIL_ADDRESS.
            MaterialDialog.Builder(this)
                    .title(R.string.settings_account_add_email_title)
                    .content(R.string.settings_account_edit_email_description)
                    .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                    .alwaysCallInputCallback()
                    .input(null, null) { dialog, input ->
                        dialog.getActionButton(DialogAction.POSITIVE).isEnabled = Patterns.EMAIL_ADDRESS.matcher(input.trim()).matches()
                    }
                    .negativeText(R.string.dialog_generic_action_cancel)
                    .onPositive { v, _ ->
                        val addEmail = v.inputEditText?.text() ?: return@onPositive
                        addEmail(addEmail)
                    }
                    .show()
        }

        val emailRecycler = findViewById<RecyclerView>(ViewIds.email_recycler_view)
        emailRecycler.adapter = emailAdapter
        emailRecycler.layoutManager = LinearLayoutManager(this@AccountSettingsActivity)
        emailRecycler.setHasFixedSize(false)

        // Binds one EmailRow into an item_settings_email view. Rows are recycled, so every branch
        // below sets visibility, text and color explicitly rather than relying on the view's
        // earlier state.
        emailAdapter.a(EmailRow::class, R.layout.item_settings_email, 1, 0, 0, null) { item, view, _ ->
            view.findViewById<TextView>(ViewIds.email_text).text = item.email

            val status = view.findViewById<TextView>(ViewIds.email_status_text)
            // The status shows when a row is primary or unverified. Unverified is checked first,
            // so an unverified primary row reads as unverified in the alert color. A verified
            // primary row reads as primary in grey, and a verified secondary row has the status
            // hidden.
            status.setVisibility(item.isPrimary || !item.isVerified)

            if (!item.isVerified) {
                status.setText(R.string.settings_account_email_status_unverified)
                status.setTextColor(view.context.getColor(R.color.alert))
            } else if (item.isPrimary) {
                status.setText(R.string.settings_account_email_status_primary)
                status.setTextColor(view.context.getColor(R.color.black38))
            }

            val button = view.findViewById<Button>(ViewIds.email_button)

            // Primary rows get no action button, so they can never be removed, edited or made
            // primary from this screen.
            if (item.isPrimary) {
                button.setVisibility(View.GONE)
            } else {
                button.setVisibility(View.VISIBLE)
                button.setOnClickListener {
                    val popup = PopupMenu(this@AccountSettingsActivity, view)
                    popup.inflate(R.menu.menu_email_settings_secondary_email)

                    // The menu is trimmed by state. A verified row loses edit and resend and keeps
                    // make_primary. An unverified pending row loses resend and make_primary. An
                    // unverified row that is not pending loses only make_primary.
                    if (item.isPending) {
                        popup.getMenu().removeItem(R.id.resend_verification);
                    }

                    if (item.isVerified) {
                        popup.getMenu().removeItem(R.id.edit_email);
                        popup.getMenu().removeItem(R.id.resend_verification);
                    } else {
                        popup.getMenu().removeItem(R.id.make_primary);
                    }

                    // The listener returns handleEmailAction's result: true when the id matched an
                    // action, false otherwise.
                    popup.setOnMenuItemClickListener { menuItem -> handleEmailAction(menuItem.itemId, item) }
                    popup.show()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves the same as the back button.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so the screen reloads whenever the user returns to it.
        // refresh() is called on the main thread before the rows are filled, and a failed load
        // shows the generic error toast. toObservable is needed because the lifecycle bridge only
        // accepts Observable.
        App.requireGlobals().accounts.account()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable()
                .bindToLifecycle(this)
                .subscribeBy(onError = { showToast(false) }, onNext = {
                    it.refresh()
                    loadEmails(it)
                    updateAccountType(it)
                })
    }

    /**
     * Replaces the rows with the result of state.emails(true), then subscribes to the three record
     * streams. ofType drops every record that is not an AccountInfo.
     */
    private fun loadEmails(state: AccountState) {
        emailAdapter.a(state.emails(true).map { EmailRow.from(it) })

        findViewById<TextView>(ViewIds.setting_username_content).text = state.username().get()

        // Keep the list in step with email records being added, removed or changed
        state.recordsAdded()
                .ofType(AccountInfo::class.java)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribeBy(onNext = {
                    emailAdapter.d().add(EmailRow.from(it))
                })

        state.recordsRemoved()
                .ofType(AccountInfo::class.java)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribeBy(onNext = { di ->
                    emailAdapter.d().removeAll {
                        // Rows are matched by id, not address, so every row with the removed
                        // record's id is dropped.
                        it.id == di.id()
                    }
                })

        // Updates are mapped to their new record before filtering, so an update whose new record
        // is not an AccountInfo is ignored. If no row has the id, indexOfFirst gives -1 and
        // nothing is added.
        state.recordsUpdated()
                .map { it.newRecord() }
                .ofType(AccountInfo::class.java)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribeBy(onNext = { u ->
                    val index = emailAdapter.d().indexOfFirst { it.id == u.id() }
                    if (index >= 0) {
                        emailAdapter.d().set(index, EmailRow.from(u))
                    }
                })
    }

    /**
     * An ads-removed purchase takes precedence over the subscription. In that case the container
     * shows the no-ads title whatever the account type is. Otherwise only PRO and FREE_PRO show
     * the complete status, and every other type hides the container.
     */
    private fun updateAccountType(state: AccountState) {
        if (App.requireGlobals().billingProductCache.isAdsRemoved) {
            findViewById<LinearLayout>(ViewIds.account_type_container).setVisibility(View.VISIBLE);
            findViewById<TextView>(ViewIds.setting_account_type_content).setText(R.string.purchases_no_ads_title);
        } else {
            when (state.subscription().type()) {
                AccountType.PRO, AccountType.FREE_PRO -> {
                    findViewById<LinearLayout>(ViewIds.account_type_container).setVisibility(View.VISIBLE);
                    findViewById<TextView>(ViewIds.setting_account_type_content).setText(R.string.settings_account_status_complete);
                }

                else -> {
                    findViewById<LinearLayout>(ViewIds.account_type_container).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Unknown ids return false so the popup treats the click as unhandled. The four known ids all
     * return true, whatever their later result.
     */
    private fun handleEmailAction(@IdRes itemId: Int, row: EmailRow): Boolean {
        when (itemId) {
            R.id.resend_verification -> resendVerification(row.email)
            R.id.edit_email -> editEmail(row.email)
            R.id.remove_email -> removeEmail(row.email)
            R.id.make_primary -> makeEmailPrimary(row.email)
            else -> return false
        }

        return true
    }

    private fun resendVerification(email: String) {
        // A missing email maps to false, so it gets the generic error toast. A true result shows
        // the resending message.
        App.requireGlobals().accounts.account()
                .map { it.findEmail(email)?.resendVerification() ?: false }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable()
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = { showToast(false) },
                        onNext = { showToast(it, R.string.settings_account_api_response_resending) })
    }

    private fun removeEmail(email: String) {
        // The result is true only when the address was found; the return value of u.remove is not
        // inspected.
        App.requireGlobals().accounts.account()
                .map { u ->
                    val info = u.findEmail(email)
                    if (info != null) {
                        u.remove(info)
                        true
                    } else {
                        false
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable()
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = { showToast(false, R.string.settings_account_remove_email_success, R.string.settings_account_remove_email_error) },
                        onNext = { showToast(it, R.string.settings_account_remove_email_success, R.string.settings_account_remove_email_error) })
    }

    private fun addEmail(email: String) {
        // The address typed in the dialog is passed on as is. The Boolean from addEmail picks the
        // success or error message.
        App.requireGlobals().accounts.account()
                .map { u -> u.addEmail(email) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable()
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = { showToast(false, R.string.settings_account_add_email_success, R.string.settings_account_add_email_error) },
                        onNext = { showToast(it, R.string.settings_account_add_email_success, R.string.settings_account_add_email_error) })
    }

    fun makeEmailPrimary(email: String) {
        // Success shows nothing here; only a false result or an error raises the toast.
        App.requireGlobals().accounts.account()
                .map { u -> u.makePrimary(email) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable()
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = { showToast(false, errorRes = R.string.settings_account_make_email_primary_error) },
                        onNext = {
                            // Only failures are reported here
                            if (!it) {
                                showToast(false, errorRes = R.string.settings_account_make_email_primary_error)
                            }
                        })
    }

    private fun editEmail(email: String) {
        // The dialog is prefilled with the current address, and the positive button follows the
        // same per-edit validation as the add dialog.
        MaterialDialog.Builder(this)
                .title(R.string.settings_account_edit_email_title)
                .content(R.string.settings_account_edit_email_description)
                .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .alwaysCallInputCallback()
                .input(null, email) { dialog, inputEmail ->
                    dialog.getActionButton(DialogAction.POSITIVE).isEnabled = Patterns.EMAIL_ADDRESS.matcher(inputEmail.trim()).matches()
                }
                .negativeText(R.string.dialog_generic_action_cancel)
                .onPositive { v, _ ->
                    changeEmail(email, v.inputEditText?.text() ?: return@onPositive)
                }
                .show()
    }

    private fun changeEmail(old: String, new: String) {
        // An unchanged address returns before the account is loaded, so no call is made and no
        // toast appears.
        if (old == new) {
            return
        }

        App.requireGlobals().accounts.account()
                .map { u -> u.changeEmail(old, new) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable()
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = { showToast(false, R.string.settings_account_edit_email_success, R.string.settings_account_edit_email_error) },
                        onNext = { showToast(it, R.string.settings_account_edit_email_success, R.string.settings_account_edit_email_error) })
    }

    // Falls back to the error message when there is no success message to show
    private fun showToast(success: Boolean, @StringRes successRes: Int = 0, @StringRes errorRes: Int = R.string.settings_account_generic_api_error) {
        // For example, makeEmailPrimary passes no successRes, which leaves 0, so even success=true
        // would show the error text. addEmail returning true shows its success text.
        Toast.makeText(this,
                if (success && successRes > 0) successRes else errorRes,
                Toast.LENGTH_LONG).show()
    }
}
