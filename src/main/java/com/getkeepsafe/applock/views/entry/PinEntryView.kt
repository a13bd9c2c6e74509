/*
 * Turns a keypad layout into a PIN entry input. Each key click appends a digit, deletes one, or
 * submits, and the listener hears about every step. The typed text lives in entry and is cleared
 * by resetView. lastButton records the last key pressed so getAnchorPoint can point at it, falling
 * back to the whole keypad. Clicks are ignored while enabled is false.
 */
package com.getkeepsafe.applock.views.entry

import android.content.Context
import android.graphics.Point
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ViewFlipper
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds.ViewIds
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getBooleanPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.util.setBackgroundCompat
import com.getkeepsafe.applock.views.LockType

class PinEntryView(
        context: Context,
        showControls: Boolean,
        flipper: ViewFlipper)
  : EntryView<View>(context, flipper, EntryView.PIN_INDEX), View.OnClickListener {

  /**
   * Below this length, an entry that does not match is still treated as unfinished.
   */
  private val maxLength = 4

  private var lastButton: View = view

  private var entry = ""

  init {
    val buttons = findButtons(view)
    for (i in buttons.indices) {
      val button = buttons[i]
      button.setOnClickListener(this)
      // Key backgrounds are removed only when controls are hidden and the stealth preference is
      // set.
      if (!showControls && context.prefs().getBooleanPref(PreferenceKeys.STEALTH_PATTERN)) {
        button.setBackgroundCompat(null)
      }
    }

    // INVISIBLE rather than GONE keeps the submit key's space in the layout.
    view.findViewById<ImageButton>(ViewIds.pin_entry_submit_button).visibility =
        if (showControls) View.VISIBLE else View.INVISIBLE

    // Returning true consumes the long press, so no click follows it.
    view.findViewById<ImageButton>(ViewIds.backspace).setOnLongClickListener {
      listener.onEntryCleared()
      true
    }
  }

  /**
   * Submit and backspace are in the list, so they are also routed through onClick.
   */
  private fun findButtons(root: View): Array<View> {
    return arrayOf<View>(
            root.findViewById<Button>(ViewIds.one),
            root.findViewById<Button>(ViewIds.two),
            root.findViewById<Button>(ViewIds.three),
            root.findViewById<Button>(ViewIds.four),
            root.findViewById<Button>(ViewIds.five),
            root.findViewById<Button>(ViewIds.six),
            root.findViewById<Button>(ViewIds.seven),
            root.findViewById<Button>(ViewIds.eight),
            root.findViewById<Button>(ViewIds.nine),
            root.findViewById<ImageButton>(ViewIds.pin_entry_submit_button),
            root.findViewById<Button>(ViewIds.zero),
            root.findViewById<ImageButton>(ViewIds.backspace))
  }

  override fun getInputType(): LockType {
    return LockType.PIN
  }

  /**
   * Returns the centre of the last pressed key in screen coordinates. For example, a 90x60 key at
   * (30, 400) gives (75, 430).
   */
  override fun getAnchorPoint(): Point {
    val offset = IntArray(2)
    lastButton.getLocationOnScreen(offset)

    val x = offset[0] + lastButton.width / 2
    val y = offset[1] + lastButton.height / 2
    return Point(x, y)
  }

  public override fun resetView() {
    entry = ""
    lastButton = view
  }

  override fun validate(correctEntry: String, input: String?): EntryResult {
    // Entries that are too short or still part of the correct PIN count as unfinished
    return when {
      correctEntry.isBlank() -> EntryResult.INCOMPLETE
      input == correctEntry -> EntryResult.CORRECT
      // With a correct PIN of 123456, the input 3456 is INCOMPLETE because it is contained in the
      // PIN, while 9999 is INCORRECT.
      input!!.length < maxLength || correctEntry.contains(input) -> EntryResult.INCOMPLETE
      else -> EntryResult.INCORRECT
    }
  }

  override fun onClick(v: View) {
    if (!enabled) {
      return
    }

    lastButton = v

    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)

    // This fires for any key while entry is empty, including submit and backspace.
    if (entry.isEmpty()) {
      listener.onEntryStarted()
    }

    when (v.id) {
      // Sends the trimmed text and leaves entry unchanged.
      R.id.pin_entry_submit_button -> listener.onEntrySubmitted(entry.trim())

      R.id.backspace -> {
        // Backspace on an empty entry keeps it empty but still notifies the listener.
        entry = if (entry.isEmpty()) "" else entry.substring(0, entry.length - 1)
        listener.onBackspace()
      }

      else -> {
        // Any other key appends its character and reports the whole entry. For example, pressing 7
        // after 12 reports 127.
        entry += getDigitForButton(v)
        listener.onEntryChanged(entry)
      }
    }
  }

  private fun getDigitForButton(button: View): Char {
    val digit = when (button.id) {
      R.id.one -> '1'
      R.id.two -> '2'
      R.id.three -> '3'
      R.id.four -> '4'
      R.id.five -> '5'
      R.id.six -> '6'
      R.id.seven -> '7'
      R.id.eight -> '8'
      R.id.nine -> '9'
      R.id.zero -> '0'
      else -> 'd'
    }

    return digit
  }
}
