/*
 * Drives password creation as a small state machine. The user enters a password, then enters it
 * again to confirm it, and a mismatch shows an error state that leads back to the create step. The
 * screen starts in the create state, and firstEntry carries the first entry from the create state
 * to the confirm state.
 */
package com.getkeepsafe.applock.views.entry

import android.content.Context
import android.view.ViewGroup
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.util2.scheduleDelayed
import com.getkeepsafe.applock.views.LockType
import rx.Subscription
import java.util.concurrent.TimeUnit

class PasswordEntryView constructor(
        context: Context,
        inputType: LockType,
        group: ViewGroup)
  : LockScreen(true, context, inputType, group) {

  /**
   * Set by the create state and cleared each time that state is entered again; the confirmation is
   * compared against it.
   */
  private var firstEntry: String? = null

  private val createState: LockScreen.State = object : LockScreen.State("CREATE_PIN_STATE") {
    override fun onEnter() {
      pinTextView.clearMessage()
      setInstructions(getTemplateText(R.string.create_master_password))
      firstEntry = null
    }

    override fun onEntrySubmitted(entireEntry: String) {
      // An empty submission is ignored, and the screen stays in the create state.
      if (entireEntry.length < 1) return
      firstEntry = entireEntry
      // The field is cleared before the confirm step, so the second entry starts empty.
      pinEntryView.reset()
      transitionTo(confirmState)
    }
  }

  private val confirmState: LockScreen.State = object : LockScreen.State("CONFIRM_PIN_STATE") {
    override fun onEnter() {
      setInstructions(getTemplateText(R.string.confirm_password))
    }

    override fun onBackPressed() {
      transitionTo(createState)
    }

    override fun onEntrySubmitted(entireEntry: String) {
      // A matching second entry goes to submitPassword; any difference resets the field and moves
      // to the mismatch state.
      if (firstEntry == entireEntry) {
        submitPassword(entireEntry)
      } else {
        pinEntryView.reset()
        transitionTo(mismatchState)
        validatePassword(entireEntry)
      }
    }
  }

  private val mismatchState: LockScreen.State = MismatchErrorState("PIN_MISMATCH_ERROR_STATE")

  init {
    transitionTo(createState)
  }

  private inner class MismatchErrorState(id: String) : LockScreen.State(id) {

    private var timer: Subscription? = null

    override fun onEnter() {
      backgroundDrawable.startTransition(LockScreen.SHORT_DURATION)

      pinTextView.showError(getTemplateText(R.string.password_mismatch))
      // After HINT_LONG_DELAY milliseconds the error undoes itself and returns to the create step,
      // unless the user acted first.
      timer = scheduleDelayed(LockScreen.HINT_LONG_DELAY, TimeUnit.MILLISECONDS) {
        cancelAndReverse()
        transitionTo(createState)
      }
    }

    override fun onBackPressed() {
      cancelAndReverse()
      transitionTo(createState)
    }

    override fun onEntryStarted() {
      cancelAndReverse()
      transitionTo(createState)
    }

    /**
     * Cancelling the timer stops the delayed return from firing a second transition, and reversing
     * the background undoes the transition started in onEnter.
     */
    private fun cancelAndReverse() {
      timer?.unsubscribe()
      backgroundDrawable.reverseTransition(LockScreen.SHORT_DURATION)
    }
  }
}
