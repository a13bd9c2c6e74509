/*
 * Caps this FrameLayout's measured width and height at optional maximums read from XML attributes,
 * shrinking the parent's offered size before normal measuring. Only the attribute-taking
 * constructors load the caps.
 */
package com.getkeepsafe.applock.views

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import com.getkeepsafe.applock.R

class MaxSizeFrameLayout : FrameLayout {
  /**
   * A value of zero or less means no cap, because onMeasure applies only positive maximums.
   */
  var maxWidth = -1
  var maxHeight = -1

  /**
   * No attributes are loaded here, so both caps stay -1 unless they are set through the
   * properties.
   */
  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    loadAttributes(attrs, 0)
  }

  constructor(context: Context, attrs: AttributeSet, style: Int) : super(context, attrs, style) {
    loadAttributes(attrs, style)
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  constructor(context: Context, attrs: AttributeSet, style: Int, styleRes: Int)
    : super(context, attrs, style, styleRes) {
    loadAttributes(attrs, style, styleRes)
  }

  private fun loadAttributes(attrs: AttributeSet, style: Int, styleRes: Int = 0) {
    val ta = context.obtainStyledAttributes(attrs, R.styleable.MaxSizeFrameLayout, style, styleRes)
    // Index 1 holds the max height, index 0 the max width
    maxHeight = ta.getDimension(1,
        -1F).toInt()
    maxWidth = ta.getDimension(0, -1F).toInt()
    ta.recycle()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    var width = widthMeasureSpec
    val tentativeWidth = MeasureSpec.getSize(width)
    // Example: a cap of 300 turns an AT_MOST 500 spec into AT_MOST 300 and keeps the mode. An
    // offer of 200 is left as it is.
    if (maxWidth > 0 && maxWidth < tentativeWidth) {
      width = MeasureSpec.makeMeasureSpec(maxWidth,
          MeasureSpec.getMode(width))
    }

    var height = heightMeasureSpec
    val tentativeHeight = MeasureSpec.getSize(height)
    if (maxHeight > 0 && maxHeight < tentativeHeight) {
      height = MeasureSpec.makeMeasureSpec(maxHeight,
          MeasureSpec.getMode(height))
    }

    super.onMeasure(width, height)
  }
}
