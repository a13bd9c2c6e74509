/*
 * Draws a circular countdown ring: a full background circle, a foreground arc for the part not yet
 * elapsed, and a centred heading shrunk until it fits. animateProgress turns a start and end time
 * into a starting fill and a duration, then runs ProgressAnimation. On each frame,
 * ProgressAnimation moves progressF toward max and writes the remaining time into heading through
 * formatTime. progressF is the shared state: its setter mirrors it into the integer progress, and
 * onDraw reads the float.
 */
package com.getkeepsafe.applock.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import android.widget.ProgressBar
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds
import com.getkeepsafe.applock.util.getColor
import com.getkeepsafe.applock.util2.dpToPx
import java.util.Locale

class CircleProgressBar : ProgressBar {
    /**
     * The setter truncates into the base class progress, so 49.9 stores 49 there while onDraw
     * still draws 49.9.
     */
    var progressF = 0F
        set(value) {
            field = value
            progress = value.toInt()
        }

    private var strokeWidth: Int = 0
    private val foregroundPaint = Paint()
    private val backgroundPaint = Paint()
    private val headingPaint = Paint()
    private val arcBounds = RectF()
    private val progressAnimation = ProgressAnimation()

    public var heading: String? = null
        get() = field

        set(value) {
            field = value
        }

    private var textSizePx: Int = 0
    /**
     * Holds the fill at the moment the animation starts; ProgressAnimation interpolates from it to
     * max.
     */
    private var startProgress: Float = 0F
    /**
     * @param context Context
     */
    constructor(context: Context) : super(context) {
        initAttributes(null, 0)
    }

    /**
     * @param context Context
     * @param attrs   AttributeSet
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(attrs, 0)
    }

    /**
     * @param context      Context
     * @param attrs        AttributeSet
     * @param defStyleAttr int
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(attrs, defStyleAttr)
    }

    private fun initAttributes(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val a = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.CircleProgressBar, defStyle, 0)

        // Attributes are read by index; unset ones fall back to transparent, the primary colour,
        // white and a 10dp stroke.
        val backcolour = a.getColor(1, context.getColor(android.R.color.transparent))
        val forecolour = a.getColor(0, context.getColor(R.color.color_primary))
        val headingcolour = a.getColor(2, context.getColor(android.R.color.white))

        strokeWidth = a.getDimensionPixelSize(3, context.dpToPx(10))
        a.recycle()

        backgroundPaint.apply {
            color = backcolour
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = this@CircleProgressBar.strokeWidth.toFloat()
        }

        foregroundPaint.apply {
            color = forecolour
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.SQUARE
            strokeWidth = this@CircleProgressBar.strokeWidth.toFloat()
        }

        headingPaint.apply {
            color = headingcolour
            isAntiAlias = true
        }

        textSizePx = context.dpToPx(50)
        startProgress = 0F
        heading = "47"
        progressAnimation.interpolator = LinearInterpolator()
        // Until animateProgress runs, the ring shows progress 50 of 100 and the heading set above.
        setIndeterminate(false)
        progressF = 50F
        setMax(100)
    }

    fun setBackgroundColorRes(colorResId: Int) = setPaintColor(backgroundPaint, context.getColor(colorResId))
    override fun setBackgroundColor(backgroundColor: Int) = setPaintColor(backgroundPaint, backgroundColor)
    fun setForegroundColorRes(colorResId: Int) = setPaintColor(foregroundPaint, context.getColor(colorResId))
    fun setForegroundColor(foregroundColor: Int) = setPaintColor(foregroundPaint, foregroundColor)
    fun setHeadingColorRes(colorResId: Int) = setPaintColor(headingPaint, context.getColor(colorResId))
    fun setHeadingColor(headingColor: Int) = setPaintColor(headingPaint, headingColor)
    /**
     * Shared by all six colour setters; postInvalidate lets them be called off the UI thread.
     */
    private fun setPaintColor(paint: Paint, color: Int) {
        paint.color = color
        postInvalidate()
    }

    /**
     * start and end are wall-clock milliseconds. For start 0, end 10000 and now 4000, the fill
     * starts at 40 and the animation runs the remaining 6000 ms up to 100. If end has already
     * passed, only the listener's onAnimationEnd is called.
     */
    fun animateProgress(start: Long, end: Long, listener: Animation.AnimationListener?) {
        val totalDuration = end - start
        val now = System.currentTimeMillis()
        val animationDuration = end - now
        if (now >= end) {
            listener?.onAnimationEnd(progressAnimation)
            return
        }

        val percent = (now - start) / totalDuration.toDouble()
        progressF = percent.toFloat() * 100F
        setMax(100)

        // The old listener is detached before cancelling, so cancelling the previous run does not
        // reach that listener.
        getAnimation()?.apply {
            setAnimationListener(null)
            cancel()
        }

        progressAnimation.duration = animationDuration
        startProgress = progressF
        // A null listener leaves any listener from an earlier call attached to the reused
        // progressAnimation.
        if (listener != null) {
            progressAnimation.setAnimationListener(listener)
        }

        progressAnimation.reset()
        startAnimation(progressAnimation)
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Sizes a square from the smaller requested side plus one stroke width on each side. With
        // a 200px side and a 10px stroke, the view is 220x220 and arcBounds spans 10 to 210, which
        // keeps the stroke inside the view.
        val height = View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val minh = Math.min(View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height)
        setMeasuredDimension(minh + strokeWidth * 2, minh + strokeWidth * 2)
        arcBounds.set(strokeWidth.toFloat(), strokeWidth.toFloat(), (minh + strokeWidth).toFloat(), (minh + strokeWidth).toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        // The foreground arc starts at the top (270 degrees) and covers what remains. At progress
        // 25 of 100 the sweep is 90, so the arc spans 270 degrees clockwise.
        val sweep = if (getMax() == 0) 0F else progressF / getMax() * 360F
        canvas.drawArc(arcBounds, 0F, 360F, false, backgroundPaint)
        canvas.drawArc(arcBounds, 270F, 360F - sweep, false, foregroundPaint)
        if (heading!!.length == 0) {
            return
        }

        headingPaint.textSize = textSizePx.toFloat()
        // Shrinks the text 1px at a time until it fits within the width minus six stroke widths,
        // or until no size is left, when that width is too small for any text.
        while (headingPaint.textSize > 0 && headingPaint.measureText(heading) > measuredWidth - strokeWidth * 6) {
            headingPaint.textSize = (headingPaint.textSize - 1.0f)
        }

        // descent plus ascent is negative, so its absolute value serves as the text height for
        // centring the baseline vertically.
        val textHeight = Math.abs(headingPaint.descent() + headingPaint.ascent())
        val textLeftEdge = (measuredWidth / 2 - headingPaint.measureText(heading) / 2).toInt()
        val textTopEdge = (textHeight / 2 + measuredHeight / 2).toInt()
        canvas.drawText(heading!!, textLeftEdge.toFloat(), textTopEdge.toFloat(), headingPaint)
    }

    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        postInvalidate()
    }

    /**
     * duration is in seconds. 3725 gives 1 h, 2 min and 5 s and formats as 01:02:05; 125 gives
     * 02:05; 42 gives 42.
     */
    private fun formatTime(duration: Long): String {
        var duration = duration
        var hours: Long = 0
        var mins: Long = 0
        if (duration >= 3600) {
            hours = duration / 3600
            duration -= hours * 3600
        }

        if (duration >= 60) {
            mins = duration / 60
            duration -= mins * 60
        }

        val time = when {
            hours > 0 -> String.format(Locale.US, "%02d:%02d:%02d", hours, mins, duration)
            mins > 0 -> String.format(Locale.US, "%02d:%02d", mins, duration)
            else -> String.format(Locale.US, "%02d", duration)
        }
        return time
    }

    inner class ProgressAnimation : Animation() {
        /**
         * interpolatedTime runs from 0 to 1. With a 6000 ms duration at 0.5, the heading shows 03
         * and progressF sits halfway from startProgress to max.
         */
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            val duration = getDuration()
            val delta = duration - duration * interpolatedTime
            heading = formatTime(delta.toLong() / 1000)
            progressF = startProgress + (getMax() - startProgress) * interpolatedTime
            postInvalidate()
        }
    }
}
