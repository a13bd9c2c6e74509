package com.getkeepsafe.applock.views

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.getkeepsafe.applock.views.LockPatternView.Cell
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LockPatternViewTest {

  @Test
  fun dragOverCellsReportsThemInOrder() {
    val view = LockPatternView(RuntimeEnvironment.getApplication())
    val spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY)
    view.measure(spec, spec)
    view.layout(0, 0, 300, 300)

    val events = mutableListOf<String>()
    var completed: List<Cell> = emptyList()
    view.setOnPatternListener(object : LockPatternView.OnPatternListener {
      override fun onPatternStart() { events.add("start") }
      override fun onPatternCleared() { events.add("cleared") }
      override fun onPatternProgress(pattern: List<Cell>) { events.add("progress ${pattern.size}") }
      override fun onPatternComplete(pattern: List<Cell>) { completed = pattern }
    })

    // Cells are 100px: top-left (50, 50), across the top row to (250, 50), then down to (250, 250).
    // The move from the top-left dot to the top-right one jumps over the top-centre dot; (210, 210)
    // lies between dots and adds none.
    val time = SystemClock.uptimeMillis()
    val points = listOf(50f to 50f, 250f to 50f, 250f to 150f, 210f to 210f, 250f to 250f)
    points.forEachIndexed { i, (x, y) ->
      val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
      view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, x, y, 0))
    }
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 250f, 250f, 0))

    assertEquals(listOf(Cell(0, 0), Cell(0, 1), Cell(0, 2), Cell(1, 2), Cell(2, 2)), completed)
    assertEquals(listOf("start", "progress 1", "progress 3", "progress 4", "progress 5"), events)
    assertEquals("12369", LockPatternView.patternToString(completed))
  }
}
