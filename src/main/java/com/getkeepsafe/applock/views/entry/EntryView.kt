/*
 * Base class for one input mode of the lock screen. The constructor makes the flipper show the
 * child at viewIndex, inflating it first if it is still a stub, and keeps that child as the typed
 * view. Subclasses report each entry step through the listener, which is never null.
 */
package com.getkeepsafe.applock.views.entry

import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewStub
import android.widget.ViewFlipper
import com.getkeepsafe.applock.views.LockType

abstract class EntryView<T : View> constructor(private val context: Context,
                                        viewFlipper: ViewFlipper,
                                        val viewIndex: Int) {
  /**
   * These are child positions inside the ViewFlipper, and each subclass passes one of them as
   * viewIndex.
   */
  companion object {
    const val PIN_INDEX = 0
    const val PATTERN_INDEX = 1
    const val PASSWORD_INDEX = 2
  }

  protected val view: T

  protected var listener: EntryListener = NoOpEntryListener
    private set

  var enabled: Boolean = true

  init {
    val child = viewFlipper.getChildAt(viewIndex)
    if (child is ViewStub) {
      // Inflating puts the real view in the stub's place in the flipper, so the lookup below
      // returns the inflated view.
      child.inflate()
    }

    viewFlipper.displayedChild = viewIndex
    // The cast is unchecked, so T must match the layout at viewIndex, or the failure shows up
    // later where the view is used.
    @Suppress("UNCHECKED_CAST")
    view = viewFlipper.currentView as T
  }

  // A null listener falls back to the no-op listener
  fun setEntryListener(listener: EntryListener?) {
    this.listener = listener ?: NoOpEntryListener
  }

  abstract fun getInputType(): LockType

  abstract fun getAnchorPoint(): Point

  abstract fun validate(correctEntry: String, entry: String?): EntryResult

  /**
   * Clears the subclass's view state first, then tells the listener that the entry is now empty.
   */
  fun reset() {
    resetView()
    listener.onEntryCleared()
  }

  abstract fun resetView()

  enum class EntryResult { CORRECT, INCORRECT, INCOMPLETE }

  /**
   * Every callback defaults to doing nothing, so implementers override only the ones they need.
   */
  interface EntryListener {
    fun onEntryStarted() {}
    fun onEntrySubmitted(entireEntry: String) {}
    fun onEntryChanged(entireEntry: String) {}
    fun onBackspace() {}
    fun onEntryCleared() {}
  }

  object NoOpEntryListener : EntryListener
}
