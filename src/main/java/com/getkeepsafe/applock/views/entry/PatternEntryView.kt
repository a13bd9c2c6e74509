/*
 * Wraps the pattern grid as an entry input. Grid callbacks are forwarded to the entry listener,
 * and the last dot touched is remembered so getAnchorPoint can point at it. Stealth mode is on
 * only when controls are hidden and the stored preference is set. A pattern is submitted only when
 * it spans at least two dots, and validation is an exact string match.
 */
package com.getkeepsafe.applock.views.entry

import android.content.Context
import android.graphics.Point
import android.widget.ViewFlipper
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getBooleanPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.views.LockPatternView
import com.getkeepsafe.applock.views.LockPatternView.Cell
import com.getkeepsafe.applock.views.LockType

class PatternEntryView(
        context: Context,
        showControls: Boolean,
        flipper: ViewFlipper)
  : EntryView<LockPatternView>(context, flipper, EntryView.PATTERN_INDEX),
    LockPatternView.OnPatternListener {

  /**
   * Null until progress is first reported; resetView clears the grid but leaves this value in
   * place.
   */
  private var lastDot: Cell? = null

  init {
    view.setInStealthMode(!showControls && context.prefs().getBooleanPref(PreferenceKeys.STEALTH_PATTERN))
    view.setOnPatternListener(this)
  }

  override fun getInputType(): LockType {
    return LockType.PATTERN
  }

  /**
   * Adds the grid's on-screen origin to either the grid centre or lastDot's centre. For example, a
   * 300x300 grid at (20, 100) with no dot gives (170, 250).
   */
  override fun getAnchorPoint(): Point {
    val offset = IntArray(2)
    view.getLocationOnScreen(offset)

    val left = offset[0]
    val top = offset[1]

    val x: Int
    val y: Int
    val dot = lastDot
    if (dot == null) {
      x = left + view.width / 2
      y = view.height / 2 + top
    } else {
      x = left + view.getCenterXForColumn(dot.column).toInt()
      y = view.getCenterYForRow(dot.row).toInt() + top
    }

    return Point(x, y)
  }

  override fun validate(correctEntry: String, entry: String?): EntryResult {
    return when {
      entry == null -> EntryResult.INCOMPLETE
      entry == correctEntry -> EntryResult.CORRECT
      else -> EntryResult.INCORRECT
    }
  }

  override fun resetView() {
    view.clearPattern()
  }

  override fun onPatternStart() {
    listener.onEntryStarted()
  }

  override fun onPatternCleared() {
    listener.onEntryCleared()
  }

  override fun onPatternProgress(pattern: List<Cell>) {
    // An empty progress list keeps the previous dot instead of clearing it.
    if (pattern.isNotEmpty()) {
      lastDot = pattern[pattern.size - 1]
    }
  }

  override fun onPatternComplete(pattern: List<Cell>) {
    // A single-dot pattern is dropped without notifying the listener.
    if (pattern.size > 1) {
      listener.onEntrySubmitted(LockPatternView.patternToString(pattern))
    }
  }
}
