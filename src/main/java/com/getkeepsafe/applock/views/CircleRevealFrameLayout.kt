/*
 * Clips its drawing to a circle whose radius is animated, giving a circular reveal or hide around
 * a chosen point. The two create methods derive a radius from the point and the size recorded in
 * onMeasure. animateRadius then builds a ValueAnimator that stores each frame's radius and
 * requests a redraw, and onDraw clips to that circle. The returned animator is not started here;
 * the caller starts it.
 */
package com.getkeepsafe.applock.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.getkeepsafe.applock.util2.max

class CircleRevealFrameLayout : FrameLayout {
    private val clipPath = Path()

    private var viewHeight: Float = 0F
    private var viewWidth: Float = 0F

    private var revealAnimator: ValueAnimator? = null
    /**
     * Set when the latest animator ends, so the clip stays afterwards: a finished reveal keeps its
     * final circle and a finished hide keeps radius 0.
     */
    private var revealCompleted: Boolean = false
    private var centerX: Float = 0F
    private var centerY: Float = 0F
    private var radius = 1F

    constructor(context: Context) : super(context) {
        updateLayerType()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        updateLayerType()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        updateLayerType()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        updateLayerType()
    }

    private fun updateLayerType() {
        // Canvas.clipPath is not supported with hardware acceleration before API 18, so older
        // devices draw this view in software.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // No clip is applied before any animator exists; afterwards only the most recently created
        // animator is consulted.
        revealAnimator?.let {
            if (it.isRunning || revealCompleted) {
                clipPath.rewind()
                clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW)
                canvas.clipPath(clipPath)
            }
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewHeight = measuredHeight.toFloat()
        viewWidth = measuredWidth.toFloat()
    }

    /**
     * w and h default to the last measured size, so calling this before the first measure passes 0
     * for both.
     */
    fun createRevealAnimator(x: Int, y: Int, w: Float = viewWidth, h: Float = viewHeight): Animator {
        return animateRadius(x, y, 0F, computeRadius(x, y, w, h))
    }

    fun createHideAnimator(x: Int, y: Int, w: Float = viewWidth, h: Float = viewHeight): Animator {
        return animateRadius(x, y, computeRadius(x, y, w, h), 0F)
    }

    private fun computeRadius(x: Int, y: Int, w: Float, h: Float): Float {
        // Passes four candidates to max: the width, the distance from x to the right edge, y, and
        // the distance from y to the bottom.
        return max(w, w - x, y.toFloat(), h - y)
    }

    private fun animateRadius(x: Int, y: Int, startRadius: Float, endRadius: Float): Animator {
        revealCompleted = false
        centerX = x.toFloat()
        centerY = y.toFloat()
        val revealAnimator = ValueAnimator.ofFloat(startRadius, endRadius)
        this.revealAnimator = revealAnimator
        revealAnimator.addUpdateListener {
            val value = it.animatedValue as Float
            radius = value
            postInvalidate()
        }

        revealAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                revealCompleted = false
            }

            override fun onAnimationEnd(animation: Animator) {
                revealCompleted = true
            }
        })

        return revealAnimator
    }
}
