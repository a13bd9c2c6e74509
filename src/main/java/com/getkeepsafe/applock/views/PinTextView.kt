/*
 * Draws a PIN entry as a row of dots plus an error or instruction message, and never lets TextView
 * draw its own text. The entered digits live in the TextView text. Each Progress in pinDots holds
 * one dot's grow-in scale, and each Progress in errorDots holds how far that dot has fallen. Three
 * fade animations trade pinAlpha, errorAlpha and instructionAlpha, and onDraw reads those values.
 * The error set plays a shake, then the fall together with the error fade. onMeasure enlarges the
 * view to fit the dots and messages, then rebuilds the message layouts at the new width.
 */
package com.getkeepsafe.applock.views

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import android.animation.ObjectAnimator
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.util2.dpToPx
import com.getkeepsafe.applock.util2.max
import java.util.ArrayList
import java.util.Random

class PinTextView : TextView {

    /**
     * Every constructor calls initViews, which builds this set before showError can play it.
     */
    private lateinit var errorAnimationSet: AnimationSet

    private var errorLayout: StaticLayout? = null
    private var instructionLayout: StaticLayout? = null
    /**
     * Set by showError and showInstructionText; clearMessage does nothing while it is false.
     */
    private var showingMessage = false
    /**
     * Opacities from 0 to 1, written by the fade animations on each frame and read by onDraw;
     * initViews starts pinAlpha and errorAlpha at 1.
     */
    internal var pinAlpha = 0f
    internal var errorAlpha = 0f
    internal var instructionAlpha = 0f
    /**
     * Pixel values that initViews sets from 6dp and 18dp.
     */
    private var dotRadius = 0f
    private var dotSpacing = 0f
    /**
     * Extra pixels added to both the dot row's y and the message's vertical offset.
     */
    private var topPadding = 0

    private val dotPaint = Paint()
    private val textPaint = TextPaint()
    /**
     * One entry per digit while an error plays; while the list is non-empty, onDraw shifts every
     * dot down by its progress.
     */
    internal var errorDots: MutableList<Progress> = ArrayList(0)
    /**
     * One entry per digit added through addDigit; progress scales that dot's radius.
     */
    internal var pinDots: MutableList<Progress> = ArrayList(0)

    /**
     * Read from styleable index 0; it places the dot row and the message box, and sets the text
     * alignment.
     */
    private var gravity = Gravity.CENTER

    private val shrinkAnimation = ProgressShrinkAnimation(this)
    private val errorFadeAnimation = ErrorFadeAnimation(this)
    private val instructionFadeAnimation = InstructionFadeAnimation(this)

    /**
     * When the clear fade ends, both message layouts are dropped, leaving only the dots.
     */
    private val clearAnimation = PinFadeAnimation(this).apply {
        setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                instructionLayout = null
                errorLayout = null
            }
        })
    }

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(attrs, 0, 0)
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(attrs, defStyle, 0)
        initViews()
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes) {
        readAttributes(attrs, defStyle, defStyleRes)
        initViews()
    }

    fun setTopPadding(padding: Int) {
        topPadding = padding
    }

    fun showError(error: CharSequence) {
        showingMessage = true
        if (error.isNotEmpty()) {
            // Cancelling first restarts the set from its beginning if an error is already playing,
            // and ends a running clear fade before the new layout is built, so its end does not
            // drop it.
            cancelAnimation()
            errorLayout = StaticLayout(error, textPaint, measuredWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
            requestLayout()

            // Each dot's fall distance lies in [16, 48) times dotRadius; with dotRadius 12 px,
            // that is 192 to 576 px.
            val maxShrinkDiff = dotRadius * 32
            // One entry per entered digit, so onDraw can index errorDots by digit position.
            this.errorDots = ArrayList<Progress>(text.length).apply {
                (0..text.length - 1).forEach { index ->
                    add(Progress(0f, (maxShrinkDiff / 2) + (random.nextFloat() * maxShrinkDiff)))
                }
            }

            // The set plays the shake, then the fall together with the error fade (timing set in
            // initViews).
            startAnimation(errorAnimationSet)
        } else {
            // showingMessage was set true above, so clearMessage goes on to clear digits and fade.
            errorLayout = null
            requestLayout()
            clearMessage()
        }
    }

    fun showInstructionRes(res: Int) {
        showInstructionText(resources.getString(res))
    }

    fun showInstructionText(instruction: CharSequence) {
        showingMessage = true

        if (instruction.isNotEmpty()) {
            // A running clear fade ends before the new layout is built, so its end does not drop it.
            cancelAnimation()
            requestLayout()
            // Built centered at the current width; the measure pass that requestLayout triggers
            // rebuilds it with the new width and the gravity alignment.
            instructionLayout = StaticLayout(instruction, textPaint, measuredWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
            // Ends any error fall, so the dots draw normally under the instruction.
            errorDots.clear()
            startAnimation(instructionFadeAnimation)
        } else {
            instructionLayout = null
            requestLayout()
            clearMessage()
        }
    }

    fun clearMessage() {
        // Does nothing unless a message is showing.
        if (!showingMessage || text.isEmpty() && !showingMessage) return
        showingMessage = false
        errorDots.clear()
        pinDots.clear()
        // Also wipes the entered digits, so no dots are drawn after a clear.
        setText("")
        cancelAnimation()
        // Fades the pins in and the messages out; its end listener then drops both layouts.
        startAnimation(clearAnimation)
    }

    fun addDigit(digit: Char) {
        append(digit.toString())

        // The index is taken before the add, so it names the new dot for the update listener.
        val newestIndex = pinDots.size
        pinDots.add(Progress(0f, 1f))

        // Animates this dot's scale from 0 to 1; PinScaleProperty writes progress = max * value.
        val progAnimation = ObjectAnimator.ofFloat(pinDots[newestIndex], PinScaleProperty(Float::class.javaPrimitiveType!!, "PIN_SCALE_PROP"), 0f, 1f)
        // The overshoot carries the scale past 1 for a moment, so the dot swells beyond dotRadius
        // before it settles.
        progAnimation.interpolator = OvershootInterpolator()
        progAnimation.duration = 500
        // Changing progress does not invalidate the view by itself, so the listener redraws on
        // each frame.
        progAnimation.addUpdateListener(PinUpdateListener(progAnimation, this, newestIndex))
        progAnimation.start()
    }

    fun removeDigit() {
        if (text.isEmpty()) return
        // The check above returns early on an empty text; here the last digit and then its dot are
        // dropped.
        text = text.subSequence(0, text.length - 1)
        if (pinDots.size > 0) {
            pinDots.removeAt(pinDots.size - 1)
        }
    }

    fun getInstructionText(): CharSequence? = instructionLayout?.text
    fun getErrorText(): CharSequence? = errorLayout?.text
    /**
     * An error wins over an instruction, and an instruction wins over the entered digits.
     */
    fun getVisibleText(): CharSequence = errorLayout?.text ?: instructionLayout?.text ?: text

    private fun readAttributes(attributeSet: AttributeSet, defStyle: Int, defStyleRes: Int) {
        val attributes = context.obtainStyledAttributes(attributeSet, R.styleable.PinTextView, defStyle, defStyleRes)
        // Falls back to CENTER when the attribute is unset.
        gravity = attributes.getInt(0, Gravity.CENTER)
        attributes.recycle()
    }

    private fun initViews() {
        dotPaint.color = ContextCompat.getColor(context, android.R.color.white)
        dotPaint.isAntiAlias = true
        dotPaint.style = Paint.Style.FILL_AND_STROKE
        // dotPaint's text size only feeds textHeight through ascent and descent, which sets a
        // minimum height for the dot row.
        dotPaint.textSize = context.dpToPx(16).toFloat()
        textPaint.isAntiAlias = true
        textPaint.textSize = context.dpToPx(16).toFloat()
        textPaint.color = ContextCompat.getColor(context, android.R.color.white)
        dotRadius = context.dpToPx(6).toFloat()
        dotSpacing = context.dpToPx(18).toFloat()
        pinAlpha = 1f
        errorAlpha = 1f
        shrinkAnimation.fillAfter = true
        errorFadeAnimation.fillAfter = true
        clearAnimation.fillAfter = true
        instructionFadeAnimation.fillAfter = true
        // The fall lasts twice the base duration (500 ms), while each fade takes 250 ms.
        shrinkAnimation.duration = Statics.animationDuration * 2
        errorFadeAnimation.duration = Statics.animationDuration
        clearAnimation.duration = Statics.animationDuration
        instructionFadeAnimation.duration = Statics.animationDuration
        shrinkAnimation.interpolator = AccelerateInterpolator()

        val shake = AnimationUtils.loadAnimation(context, R.anim.animation_shake)
        // Timeline for a shake of duration d: the fall runs from d to d+500 and the error fade
        // from d+250 to d+500, so both end together.
        shrinkAnimation.startOffset = shake.duration
        errorFadeAnimation.startOffset = shake.duration + Statics.animationDuration
        // With false, each child keeps its own interpolator, so the fall still uses the
        // AccelerateInterpolator set above.
        errorAnimationSet = AnimationSet(false).apply {
            addAnimation(shake)
            addAnimation(shrinkAnimation)
            addAnimation(errorFadeAnimation)
        }
        shrinkAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // Once the dots have fallen, clearing errorDots sends onDraw back to plain dots.
                errorDots.clear()
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
    }

    /**
     * cancel stops the running view animation, and reset rewinds it so the same object can start
     * again from time zero.
     */
    private fun cancelAnimation() {
        animation?.run {
            cancel()
            reset()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Keep the width if it already exceeds the content; else add the content width if that
        // fits the spec size; else take the spec size. With measured 100, content 300 and spec
        // 400, the result is 400; with spec 250, it is 250.
        val width = when {
            measuredWidth > contentWidth -> measuredWidth
            contentWidth <= View.MeasureSpec.getSize(widthMeasureSpec) -> measuredWidth + contentWidth
            else -> View.MeasureSpec.getSize(widthMeasureSpec)
        }
        // The dot row height is added unless the view is already taller.
        val height = if (measuredHeight > dotsHeight) {
            measuredHeight
        } else {
            measuredHeight + dotsHeight
        }
        setMeasuredDimension(width, height)
        // Rebuilt after every measure, so the wrap width follows measuredWidth and the alignment
        // follows gravity.
        errorLayout = rebuildLayout(errorLayout)
        instructionLayout = rebuildLayout(instructionLayout)
    }

    private fun rebuildLayout(layout: StaticLayout?): StaticLayout? {
        return layout?.run {
            // Keeps the text but uses the current measuredWidth and gravity alignment; a null
            // layout stays null.
            StaticLayout(text, textPaint, measuredWidth, getAlignmentFromGravity(), 1f, 0f, false)
        }
    }

    private fun getAlignmentFromGravity(): Layout.Alignment {
        val gravity = GravityCompat.getAbsoluteGravity(this.gravity, layoutDirection)
        // On the horizontal axis, LEFT sets PULL_BEFORE and RIGHT sets PULL_AFTER; gravity is
        // already resolved for layout direction.
        val left = gravity and Gravity.AXIS_PULL_BEFORE != 0
        val right = gravity and Gravity.AXIS_PULL_AFTER != 0
        val horizontal = Gravity.isHorizontal(gravity)

        return when {
            // Both bits, or a horizontal center, give center alignment; RIGHT alone gives
            // opposite; LEFT or no horizontal gravity gives normal.
            left && right || !left && !right && horizontal -> Layout.Alignment.ALIGN_CENTER
            right -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }
    }

    /**
     * Places a width-by-height box inside the view's measured bounds by gravity; the height
     * defaults to the dot row height.
     */
    private fun calculateGravity(width: Int, height: Int = dotsHeight): Rect {
        val entireContainer = Rect(0, 0, measuredWidth, measuredHeight)
        var out = Rect()
        GravityCompat.apply(gravity, width, height, entireContainer, out, layoutDirection)
        return out
    }

    override fun onDraw(canvas: Canvas) {
        // Dots are skipped entirely once pinAlpha has faded to zero.
        if (pinAlpha > 0) {
            // Draw the pin dots.
            val dotCanvasArea = calculateGravity(dotsWidth)
            dotPaint.alpha = (pinAlpha * 255).toInt()
            val digits = text.length
            val dotX0 = dotCanvasArea.left.toFloat() + dotRadius
            val y = dotCanvasArea.top.toFloat() + dotRadius + topPadding
            (0..digits - 1).forEach { i ->
                val xPos = i * dotSpacing + (dotX0 + i * 2 * dotRadius)
                // An error fall takes over from the grow-in: each dot keeps its full radius and
                // moves down by its progress.
                if (errorDots.size > 0) {
                    canvas.drawCircle(xPos, y + errorDots[i].progress, dotRadius, dotPaint)
                } else if (i < pinDots.size) {
                    // A dot with a Progress is drawn at its scaled radius; a digit without one is
                    // drawn at full radius.
                    canvas.drawCircle(xPos, y, dotRadius * pinDots[i].progress, dotPaint)
                } else {
                    canvas.drawCircle(xPos, y, dotRadius, dotPaint)
                }
            }
        }


        // Draw the relevant texts.
        listOf(errorAlpha to errorLayout, instructionAlpha to instructionLayout).forEach {
            val alpha = it.first
            val layout = it.second

            if (alpha <= 0) return@forEach
            layout ?: return@forEach
            textPaint.alpha = (alpha * 255).toInt()
            // Gravity sets only the vertical offset; the layout spans the full width and aligns
            // horizontally by itself.
            val canvasArea = calculateGravity(measuredWidth)

            val saveCount = canvas.save()
            canvas.translate(0f, canvasArea.top + topPadding.toFloat())
            layout.draw(canvas)
            // Restoring here keeps the first text's translation from adding to the second's.
            canvas.restoreToCount(saveCount)
        }
    }

    private val dotsWidth: Int get() {
        val digits = text.length
        // Diameters plus the gaps between dots; for 3 digits with radius 12 and spacing 36, 72 +
        // 72 = 144.
        return (digits * 2 * dotRadius + (digits - 1) * dotSpacing).toInt()
    }

    private val instructionWidth get() = measureLayoutWidth(instructionLayout)
    private val errorWidth get() = measureLayoutWidth(errorLayout)

    private fun measureLayoutWidth(layout: StaticLayout?): Int {
        // Measures the text as one unwrapped line, so it can exceed the wrapped layout's width.
        return layout?.run { textPaint.measureText(text.toString()).toInt() } ?: 0
    }

    private val contentWidth: Int get() = max(dotsWidth, errorWidth, instructionWidth)
    private val dotsHeight: Int get() = Math.max(textHeight, dotDiameter).toInt()
    private val dotDiameter: Float get() = 2f * dotRadius
    /**
     * Absolute value of ascent plus descent for the 16dp dotPaint.
     */
    private val textHeight: Float get() = Math.abs(dotPaint.descent() + dotPaint.ascent())

    /**
     * progress is the current value and max its target: 1 for pin scales, or the fall distance in
     * pixels for error dots.
     */
    data class Progress(var progress: Float, val max: Float)

    companion object Statics {
        // One generator is shared by all instances to pick fall distances.
        private val random = Random()
        // Base duration in milliseconds.
        private val animationDuration: Long = 250
    }
}
