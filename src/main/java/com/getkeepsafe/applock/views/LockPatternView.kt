/*
 * Turns a drag across a 3x3 dot grid into an ordered list of cells. Touch events feed addHit,
 * which hit-tests each sampled point against the cell centres, appends new cells and calls the
 * listener's start and progress methods. Lifting the finger reports the completed list, and a
 * cancel clears it. onDraw repaints from the same pattern list, inProgress flag and last touch
 * point; every touch event invalidates, so the trailing line follows the finger.
 */
package com.getkeepsafe.applock.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.getkeepsafe.applock.util2.dpToPx

/**
 * 3x3 grid of dots; dragging over them builds a pattern that is reported to the listener cell by cell.
 */
class LockPatternView : View {
  companion object {
    /**
     * One letter per cell, 'a' + row * 3 + column: top-left, centre, bottom-right gives "aei". No
     * digits, so a stored pattern reads as PATTERN in AppLockSettings.getLockType.
     */
    fun patternToString(pattern: List<Cell>): String =
        pattern.joinToString("") { ('a' + it.row * 3 + it.column).toString() }
  }

  /**
   * A data class, so cells compare by row and column; the membership checks in addHit and onDraw
   * rely on that.
   */
  data class Cell(val row: Int, val column: Int)

  interface OnPatternListener {
    fun onPatternStart()
    fun onPatternCleared()
    fun onPatternProgress(pattern: List<Cell>)
    fun onPatternComplete(pattern: List<Cell>)
  }

  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  private var patternListener: OnPatternListener? = null
  private var stealthMode = false
  /**
   * True from the first hit of a gesture until it ends. It gates onPatternStart, onPatternComplete
   * and the line drawn to the finger.
   */
  private var inProgress = false
  /**
   * Cells in the order they were joined, with no cell twice. The listener only ever gets copies
   * made with toList.
   */
  private val pattern = mutableListOf<Cell>()
  /**
   * Last touch point, kept for the line drawn from the last cell to the finger.
   */
  private var touchX = 0f
  private var touchY = 0f

  private val dotRadius = context.dpToPx(6).toFloat()
  private val dotPaint = Paint().apply {
    color = Color.WHITE
    isAntiAlias = true
    style = Paint.Style.FILL
  }
  private val pathPaint = Paint().apply {
    color = Color.WHITE
    alpha = 128
    isAntiAlias = true
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeWidth = context.dpToPx(4).toFloat()
  }

  /**
   * Recomputed on each read, so it follows the current size and padding. Example: 330 px wide with
   * 15 px padding on each side gives 100 px cells.
   */
  private val cellWidth: Float
    get() = (width - paddingLeft - paddingRight) / 3f

  private val cellHeight: Float
    get() = (height - paddingTop - paddingBottom) / 3f

  fun setOnPatternListener(listener: OnPatternListener?) {
    patternListener = listener
  }

  /**
   * In stealth mode the dots stay plain and no path is drawn, so the pattern cannot be watched.
   */
  fun setInStealthMode(enabled: Boolean) {
    stealthMode = enabled
    invalidate()
  }

  fun clearPattern() {
    pattern.clear()
    inProgress = false
    invalidate()
  }

  /**
   * Column 1 with 15 px left padding and 100 px cells: 15 + 100 × 1.5 = 165.
   */
  fun getCenterXForColumn(column: Int): Float = paddingLeft + cellWidth * (column + 0.5f)

  fun getCenterYForRow(row: Int): Float = paddingTop + cellHeight * (row + 0.5f)

  override fun onTouchEvent(event: MotionEvent): Boolean {
    touchX = event.x
    touchY = event.y
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // A new touch starts a fresh pattern without calling onPatternCleared. inProgress is reset
        // first so that the first hit fires onPatternStart.
        pattern.clear()
        inProgress = false
        addHit(touchX, touchY)
      }
      MotionEvent.ACTION_MOVE -> {
        // Batched intermediate samples are hit-tested in order, so a fast swipe does not skip
        // cells between two delivered events.
        for (i in 0 until event.historySize) {
          addHit(event.getHistoricalX(i), event.getHistoricalY(i))
        }
        addHit(touchX, touchY)
      }
      // A tap or drag that never hit a dot completes nothing.
      MotionEvent.ACTION_UP -> if (inProgress) {
        inProgress = false
        patternListener?.onPatternComplete(pattern.toList())
      }
      MotionEvent.ACTION_CANCEL -> {
        clearPattern()
        patternListener?.onPatternCleared()
      }
    }
    invalidate()
    // Consumes every event so the rest of the gesture keeps coming to this view.
    return true
  }

  override fun onDraw(canvas: Canvas) {
    if (!stealthMode && pattern.isNotEmpty()) {
      for (i in 1 until pattern.size) {
        canvas.drawLine(getCenterXForColumn(pattern[i - 1].column), getCenterYForRow(pattern[i - 1].row),
            getCenterXForColumn(pattern[i].column), getCenterYForRow(pattern[i].row), pathPaint)
      }
      if (inProgress) {
        val last = pattern.last()
        canvas.drawLine(getCenterXForColumn(last.column), getCenterYForRow(last.row), touchX, touchY, pathPaint)
      }
    }

    for (row in 0..2) {
      for (column in 0..2) {
        val selected = !stealthMode && Cell(row, column) in pattern
        canvas.drawCircle(getCenterXForColumn(column), getCenterYForRow(row),
            if (selected) dotRadius * 2 else dotRadius, dotPaint)
      }
    }
  }

  /**
   * Adds the cell under (x, y) when the point lies within 35% of the cell size from its centre and
   * the cell is not used yet. A jump straight over an unused cell (e.g. 1 to 3) adds that cell first.
   */
  private fun addHit(x: Float, y: Float) {
    // toInt truncates toward zero, so a point just left of or above the padding would map to index
    // 0; the sign checks below reject it. Points past the last cell give index 3 or more and are
    // rejected too.
    val column = ((x - paddingLeft) / cellWidth).toInt()
    val row = ((y - paddingTop) / cellHeight).toInt()
    if (x < paddingLeft || y < paddingTop || column > 2 || row > 2) {
      return
    }
    // Example: 100 by 120 px cells give a 35 px radius. Points in the gaps between dots are
    // ignored, so a drag can pass near a dot without joining it.
    val hitRadius = minOf(cellWidth, cellHeight) * 0.35f
    if (Math.hypot((x - getCenterXForColumn(column)).toDouble(), (y - getCenterYForRow(row)).toDouble()) > hitRadius) {
      return
    }
    val cell = Cell(row, column)
    // A cell already in the pattern is never added again, and crossing it again does not call the
    // listener.
    if (cell in pattern) {
      return
    }

    if (!inProgress) {
      inProgress = true
      patternListener?.onPatternStart()
    }
    val last = pattern.lastOrNull()
    // Both offsets even means a straight jump of two rows, two columns or both. From (0,0) to
    // (2,2) the middle is (1,1); from (0,0) to (0,2) it is (0,1). A move like (0,0) to (1,2) fails
    // the check.
    if (last != null && (cell.row - last.row) % 2 == 0 && (cell.column - last.column) % 2 == 0) {
      val middle = Cell((cell.row + last.row) / 2, (cell.column + last.column) / 2)
      // A middle cell that is already used is simply jumped over.
      if (middle !in pattern) {
        pattern.add(middle)
      }
    }
    pattern.add(cell)
    // Progress is reported once per call, with any middle cell already included.
    patternListener?.onPatternProgress(pattern.toList())
  }
}
