/*
 * A FrameLayout that reads optional maximum width and height from XML attributes and, during
 * measurement, lowers each measure spec's size to its maximum before normal frame measurement.
 * Constructors that receive attributes set both fields; onMeasure then adjusts width and height
 * independently.
 */
package com.getkeepsafe.core.android.ui

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import com.getkeepsafe.core.android.ResourceIds

/**
 * MaxSizeFrameLayout is a FrameLayout that can have an optional maxHeight, maxWidth or both.
 */
class MaxSizeFrameLayout : FrameLayout {
  /**
   * Any value below 1, including the default -1, leaves that dimension unclamped.
   */
  var maxWidth = -1
  var maxHeight = -1

  constructor(context: Context): super(context)
  constructor(context: Context, attributes: AttributeSet): super(context, attributes) {
    readStyledAttributes(attributes, 0, 0)
  }

  constructor(context: Context, attributes: AttributeSet, defStyleAttr: Int): super(context, attributes, defStyleAttr) {
    readStyledAttributes(attributes, defStyleAttr, 0)
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  constructor(context: Context, attributes: AttributeSet, defStyleAttr: Int, defStyleRes: Int): super(context, attributes, defStyleAttr, defStyleRes) {
    readStyledAttributes(attributes, defStyleAttr, defStyleRes)
  }

  /**
   * Sizes are read in pixels and truncated to Int. Absent attributes give -1.
   */
  private fun readStyledAttributes(attributes: AttributeSet, defStyleAttr: Int, defStyleRes: Int) {
    context.obtainStyledAttributes(attributes,
        ResourceIds.Styleable.MaxSizeFrameLayout,
        defStyleAttr, defStyleRes).run {
      maxHeight = getDimension(ResourceIds.Styleable.MaxSizeFrameLayout_android_maxHeight, -1f).toInt()
      maxWidth = getDimension(ResourceIds.Styleable.MaxSizeFrameLayout_android_maxWidth, -1f).toInt()
      recycle()
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // The spec is only clamped when the available size is larger than the maximum.
    val parentWidth = MeasureSpec.getSize(widthMeasureSpec) - 1;
    // With a 500 px spec and maxWidth 300, parentWidth is 499, so the spec becomes 300 px in the
    // same mode. With maxWidth 500, the original spec is kept.
    val newWidthSpec = if (maxWidth in 1..parentWidth) {
      val mode = MeasureSpec.getMode(widthMeasureSpec)
      MeasureSpec.makeMeasureSpec(maxWidth, mode)
    } else {
      widthMeasureSpec
    }

    val parentHeight = MeasureSpec.getSize(heightMeasureSpec) - 1;
    // An UNSPECIFIED spec of size 0 gives parentHeight -1, so the range is empty and the spec
    // passes through unchanged.
    val newHeightSpec = if (maxHeight in 1..parentHeight) {
      val mode = MeasureSpec.getMode(heightMeasureSpec)
      MeasureSpec.makeMeasureSpec(maxHeight, mode)
    } else {
      heightMeasureSpec
    }

    super.onMeasure(newWidthSpec, newHeightSpec)
  }

}
