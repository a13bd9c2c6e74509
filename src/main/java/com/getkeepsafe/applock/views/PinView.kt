/*
 * Draws a row of PIN dots with a backspace icon beside them, plus centred error or instruction
 * text, and animates the changes between these states. Callers feed digits through addDigit and
 * deleteDigit. Each call starts a scale animator for one index in dotStates and then slides the
 * row with animateDotsToCenter. showError and setInstructions build a StaticLayout and start a
 * view Animation; its applyTransformation crossfades the shared alpha fields that onDraw reads,
 * and clearWithAnimation reverses this and empties the pin. onTouchEvent records the touch point,
 * so the click listener can test it against the padded backspace rectangle.
 */
package com.getkeepsafe.applock.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Property
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.view.animation.Transformation

import com.getkeepsafe.applock.R
import com.getkeepsafe.core.android.util.ResourceHelper

import java.util.Random

import kotlin.math.abs
import kotlin.math.max

class PinView : View {
  companion object

  /**
   * Read by onDraw, drawLayout and getBackspacePosition. top is the vertical centre line for the
   * dots, icon and text. left and right set the backspace position and where dots start fading.
   */
  @JvmField
  val bounds = RectF()
  private val random = Random()

  constructor(context: Context) : super(context) {
    setClickable(true)
    setOnClickListener {
      // The listener fires only for a non-empty pin and only when the last recorded touch falls
      // inside the icon rectangle grown by 16dp on every side. The other three constructors
      // register the same listener.
      if (pin.isNotEmpty() && computeBackspaceBounds(ResourceHelper.dpToPx(context, 16f)).contains(touchX, touchY)) {
        backspaceListener?.invoke()
      }
    }
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    setClickable(true)
    setOnClickListener {
      if (pin.isNotEmpty() && computeBackspaceBounds(ResourceHelper.dpToPx(context, 16f)).contains(touchX, touchY)) {
        backspaceListener?.invoke()
      }
    }
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    setClickable(true)
    setOnClickListener {
      if (pin.isNotEmpty() && computeBackspaceBounds(ResourceHelper.dpToPx(context, 16f)).contains(touchX, touchY)) {
        backspaceListener?.invoke()
      }
    }
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
    setClickable(true)
    setOnClickListener {
      if (pin.isNotEmpty() && computeBackspaceBounds(ResourceHelper.dpToPx(context, 16f)).contains(touchX, touchY)) {
        backspaceListener?.invoke()
      }
    }
  }

  private var errorAlpha = 0f
  /**
   * fillAfter keeps the end of the 250 ms crossfade applied after the animation finishes.
   */
  private val errorAnimation = ErrorAnimation().apply {
    duration = 250
    fillAfter = true
  }

  private var instructionsAlpha = 0f
  private val instructionsAnimation = InstructionsAnimation().apply {
    duration = 250
    fillAfter = true
  }

  private val resetAnimation = ResetAnimation().apply {
    duration = 250
    fillAfter = true
  }

  /**
   * Moves every entry in dots from 0 to its max offset over 500 ms with accelerating motion. Runs
   * as part of errorAnimationSet.
   */
  private val clearDotsAnimation = DotsAnimation().apply {
    duration = 500
    fillAfter = true
    interpolator = AccelerateInterpolator()
    // Created but never attached to the animation
    object : Animation.AnimationListener {
      override fun onAnimationEnd(animation: Animation) {
        dots.clear()
      }

      override fun onAnimationRepeat(animation: Animation) {}
      override fun onAnimationStart(animation: Animation) {}
    }
  }

  private var backspaceListener: (() -> Unit)? = null
  private var pin = StringBuilder()
  private var pinLength = 0
  /**
   * Number of hint dots, and the pin length beyond which the row shifts left instead of staying
   * centred.
   */
  private var maxPinLength = 4
  private var messageShown = false
  private var touchX = 0f
  private var touchY = 0f

  //<editor-fold desc="Dot rendering animation state">
  private val dotPaint = Paint().apply {
    color = context.getColor(android.R.color.white)
    isAntiAlias = true
    style = Paint.Style.FILL_AND_STROKE
    textSize = ResourceHelper.dpToPx(context, 16f)
  }

  private val dotRadius = ResourceHelper.dpToPx(context, 6f)
  private val dotSpacing = ResourceHelper.dpToPx(context, 18f)
  private var dotsAlpha = 1f
  /**
   * Per-digit vertical fall distances, filled only by showError. While it is non-empty, hint dots
   * are not drawn.
   */
  private val dots = mutableListOf<DotProgress>()
  /**
   * Horizontal translation of the dot row. Zero tells animateDotsToCenter to compute a fresh
   * starting position.
   */
  private var dotOffset = 0f
  private var offsetAnimator: ValueAnimator? = null
  private var drawDotHints = false
  //</editor-fold>

  //<editor-fold desc="Dot scaling animation state">
  private val dotStates = mutableMapOf<Int, DotProgress>()
  private val dotScaleProperty = DotScaleProperty()
  //</editor-fold>

  //<editor-fold desc="Backspace state">
  private var drawBackspace = true
  private var backspaceAlpha = 0.27f
  private val sidePadding = ResourceHelper.dpToPx(context, 40f)
  private val backspaceIcon = context.getDrawable(R.drawable.ic_backspace_white_24dp)!!.mutate()
  //</editor-fold>

  //<editor-fold desc="Text rendering state">
  private val textPaint = TextPaint().apply {
    color = context.getColor(android.R.color.white)
    isAntiAlias = true
    textSize = ResourceHelper.dpToPx(context, 16f)
  }

  private var errorLayout: StaticLayout? = null
  private var instructionsLayout: StaticLayout? = null
  //</editor-fold>

  private val errorAnimationSet = AnimationSet(false).apply {
    // The shake plays first, the dots fall as soon as it ends, and the error text fades in 250 ms
    // later. For example, a 400 ms shake gives a dot fall over 400 to 900 ms and a text fade over
    // 650 to 900 ms.
    val shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_shake)
    errorAnimation.startOffset = shakeAnimation.duration + 250
    clearDotsAnimation.startOffset = shakeAnimation.duration

    addAnimation(shakeAnimation)
    addAnimation(clearDotsAnimation)
    addAnimation(errorAnimation)
  }

  fun setBackspaceListener(listener: (() -> Unit)?) {
    backspaceListener = listener
  }

  /**
   * An empty error clears the view through clearWithAnimation and leaves errorLayout null, so
   * nothing below runs.
   */
  fun showError(error: CharSequence) {
    errorLayout = if (error.isNotEmpty()) {
      createLayout(error)
    } else {
      clearWithAnimation()
      null
    }

    if (errorLayout != null) {
      // Each dot falls between 0.5 and 1.5 times this amplitude. With a 6 px radius the amplitude
      // is 384 px, so falls range from 192 to 576 px.
      val amplitude = dotRadius * 64
      dots.clear()
      for (i in 0 until pinLength) {
        dots.add(DotProgress(0f, (random.nextFloat() + 0.5f) * amplitude))
      }
      // Stops any running view animation first, so the new one starts from the current alpha
      // values.
      cancelViewAnimation()
      startAnimation(errorAnimationSet)
      messageShown = true
    }
  }

  fun setInstructionsRes(res: Int) {
    setInstructions(context.getString(res))
  }

  /**
   * Works like showError but with no shake or falling dots. Clearing dots lets hint dots draw
   * again once the view is reset.
   */
  fun setInstructions(sequence: CharSequence) {
    instructionsLayout = if (sequence.isNotEmpty()) {
      createLayout(sequence)
    } else {
      clearWithAnimation()
      null
    }

    if (instructionsLayout != null) {
      dots.clear()
      cancelViewAnimation()
      startAnimation(instructionsAnimation)
      messageShown = true
    }
  }

  /**
   * Hide error or instructions and then reset the pin if entered
   */
  fun clearWithAnimation(force: Boolean = false) {
    // Does nothing unless a message is showing or force is set. Otherwise it drops all dot state,
    // empties the pin, recentres the row and fades the dots and backspace back in.
    if (force || messageShown) {
      dots.clear()
      dotStates.clear()
      resetPin()
      animateDotsToCenter()
      cancelViewAnimation()
      startAnimation(resetAnimation)
      messageShown = false
    }
  }

  fun addDigit(digit: Char) {
    pin.append(digit)
    // The new digit's index is the old length.
    val index = pinLength++
    dotStates[index]?.animator?.cancel()
    // Cancelling an animator started by deleteDigit also fires its end callback, which removes the
    // entry. A fresh DotProgress is then created here.
    val prog = dotStates[index] ?: DotProgress(0f, 1f)
    // Grows the dot from 0 to full size. The overshoot makes it briefly exceed full size before
    // settling.
    val anim = ObjectAnimator.ofFloat(prog, dotScaleProperty, 0f, 1f).apply {
      interpolator = OvershootInterpolator()
      duration = 500
      addUpdateListener {
        postInvalidate()
      }
      start()
    }
    prog.animator = anim
    dotStates[index] = prog
    animateDotsToCenter()
  }

  /**
   * Does nothing on an empty pin. Otherwise it shrinks the last dot from 1 to 0 and removes its
   * state when done, so onDraw stops iterating it.
   */
  fun deleteDigit() {
    if (pin.isNotEmpty()) {
      val index = pin.lastIndex
      pin.deleteCharAt(pin.lastIndex)
      pinLength--
      dotStates[index]?.animator?.cancel()
      val prog = dotStates[index] ?: DotProgress(0f, 1f)
      val anim = ObjectAnimator.ofFloat(prog, dotScaleProperty, 1f, 0f).apply {
        interpolator = OvershootInterpolator()
        duration = 500
        addUpdateListener {
          postInvalidate()
        }
        addListener(object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            dotStates.remove(index)
          }
        })

        start()
      }
      prog.animator = anim
      dotStates[index] = prog
      animateDotsToCenter()
    }
  }

  fun resetPin() {
    // Resetting dotOffset to 0 makes the next animateDotsToCenter call compute its start position
    // again.
    pin = StringBuilder()
    pinLength = 0
    dotOffset = 0f
    postInvalidate()
  }

  fun setDrawDotHints(enabled: Boolean) {
    drawDotHints = enabled
  }

  fun setDrawBackspace(enabled: Boolean) {
    drawBackspace = enabled
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    val mDesiredWidth = measureContentWidth()
    val mDesiredHeight = measureContentHeight()

    // Measure Width
    val width = View.MeasureSpec.getSize(widthMeasureSpec).let {
      when {
        measuredWidth >= mDesiredWidth -> measuredWidth
        measureContentWidth() < it -> measuredWidth + mDesiredWidth
        else -> it
      }
    }

    // Measure Height
    val height = if (measuredHeight >= mDesiredHeight) {
      measuredHeight
    } else {
      measuredHeight + mDesiredHeight
    }

    setMeasuredDimension(width, height)

    // Text layouts are rebuilt at the new width, and the dot row is positioned again from scratch.
    errorLayout = relayout(errorLayout)
    instructionsLayout = relayout(instructionsLayout)
    dotOffset = 0f
    animateDotsToCenter()
  }

  override fun onDraw(canvas: Canvas) {
    // When dotsAlpha is 0, the icon, hints and dots are all skipped, leaving only the text.
    if (dotsAlpha > 0) {
      val drawTop = bounds.top

      if (drawBackspace) {
        val backspaceSave = canvas.save()
        getBackspacePosition().also {
          canvas.translate(it.first, it.second)
        }
        // With backspaceAlpha at 1, an empty pin draws the icon at alpha 68 and a non-empty pin at
        // 255.
        backspaceIcon.alpha = if (pin.isEmpty()) {
          (backspaceAlpha * 255f * 0.27f).toInt()
        } else {
          (backspaceAlpha * 255).toInt()
        }
        backspaceIcon.draw(canvas)
        canvas.restoreToCount(backspaceSave)
      }

      val dotsSave = canvas.save()
      canvas.translate(dotOffset, drawTop)

      // Hint dots show the full pin length, but only when no error fall is in progress.
      if (drawDotHints && pinLength <= maxPinLength && dots.isEmpty()) {
        val radius = dotRadius * 0.66f
        dotPaint.alpha = ((dotsAlpha * 0.65f) * 255f).toInt()
        for (i in 0 until maxPinLength) {
          // Dot i is centred at radius + i × (diameter + spacing). With a 6 px radius and 18 px
          // spacing, the centres are 6, 36, 66 and 96 px.
          val px = dotRadius + (i * ((2 * dotRadius) + dotSpacing))
          canvas.drawCircle(px, 0f, radius, dotPaint)
        }
      }

      val target = (dotsAlpha * 255).toInt()
      for (i in dotStates.keys) {
        var offset = 0f
        var radius = dotRadius

        // During an error, a dot's vertical position is its fall progress from dots. Otherwise it
        // sits on the centre line.
        if (!dots.isEmpty() && i < dots.size) {
          offset = dots[i].progress
        }

        dotStates[i]?.progress?.let {
          radius = it * dotRadius
        }

        val px = dotRadius + (i * ((2 * dotRadius) + dotSpacing))
        val offPx = px + dotOffset
        // Dots whose on-screen x is left of fadeFrom are not drawn. Over the next 1.5 ×
        // sidePadding, alpha ramps up linearly. For example, with left 0 and sidePadding 40, a dot
        // at 70 px gets factor (70 − 40) / 60 = 0.5.
        val fadeFrom = bounds.left + (sidePadding)
        val fadeTo = fadeFrom + (sidePadding * 1.5)
        canvas.apply {
          if (offPx < fadeFrom) {
            return@apply
          } else if (offPx < fadeTo) {
            val factor = (offPx - fadeFrom) / (fadeTo - fadeFrom)
            dotPaint.alpha = (factor * target).toInt()
          } else {
            dotPaint.alpha = target
          }

          drawCircle(px, offset, radius, dotPaint)
        }
      }

      canvas.restoreToCount(dotsSave)
    }

    drawLayout(canvas, errorLayout, errorAlpha)
    drawLayout(canvas, instructionsLayout, instructionsAlpha)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // The coordinates are stored before super handles the event, so the click listener sees the
    // current touch. Returning false outside the icon area means the rest of that gesture is not
    // received.
    touchX = event.x
    touchY = event.y
    super.onTouchEvent(event)
    return computeBackspaceBounds(ResourceHelper.dpToPx(context, 16f)).contains(touchX, touchY)
  }

  private fun animateDotsToCenter() {
    offsetAnimator?.cancel()
    // First placement: with hints, the row is centred for maxPinLength dots; without hints, it
    // starts at mid-width.
    if (dotOffset == 0f) {
      dotOffset = if (drawDotHints) {
        (measuredWidth - measureDots(maxPinLength)) / 2f
      } else {
        measuredWidth / 2f
      }
    }
    if (drawDotHints && pinLength <= maxPinLength) {
      val minimum = (measuredWidth - measureDots(maxPinLength)) / 2f
      // While hints are shown and the pin fits, the row snaps to the hint position unless it is
      // already further left.
      if (dotOffset >= minimum) {
        dotOffset = minimum
        return
      }
    }
    // Past maxPinLength, the row shifts left by the width of the extra dots. For example, width
    // 300, radius 6, spacing 18 and a pin of 6 give a hint width of 102, a base of 99 and an
    // overflow of 42, so the target is 57.
    val offset = if (pinLength <= maxPinLength) {
      (measuredWidth - measureDots(pinLength)).toFloat() / 2f
    } else {
      val drawnWidth = measureDots(maxPinLength)
      val overflow = measureDots(pinLength - maxPinLength).toFloat()
      (measuredWidth - drawnWidth).toFloat() / 2f - overflow
    }

    // Slides the row from its current offset to the target over 250 ms. The reference is cleared
    // at the end, so the next call has nothing to cancel.
    offsetAnimator = ValueAnimator.ofFloat(dotOffset, offset).apply {
      duration = 250
      interpolator = AccelerateDecelerateInterpolator()
      addUpdateListener {
        dotOffset = it.animatedValue as Float
        postInvalidate()
      }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          offsetAnimator = null
        }
      })

      start()
    }
  }

  private fun getBackspacePosition(): Pair<Float, Float> {
    val freeWidth = measuredWidth - bounds.right - bounds.left
    // Places the icon centre at five sixths of the width left free by bounds. For example, width
    // 360 with left and right of 20 gives 20 + 266.7 − 12 = 274.7 for a 24 px icon.
    val x = bounds.left + (freeWidth - (freeWidth / 6f) - (backspaceIcon.intrinsicWidth / 2f))
    val y = bounds.top - (backspaceIcon.intrinsicHeight / 2f)
    return Pair(x, y)
  }

  private fun computeBackspaceBounds(padding: Float?): RectF {
    val position = getBackspacePosition()
    val x = position.first
    val y = position.second
    return RectF(x, y, x + backspaceIcon.intrinsicWidth, y + backspaceIcon.intrinsicHeight).apply {
      if (padding != null) {
        // A negative inset grows the rectangle by padding on every side.
        inset(-padding, -padding)
      }
    }
  }

  private fun cancelViewAnimation() {
    animation?.cancel()
    // Reset rewinds the stopped animation so it can be started again.
    animation?.reset()
  }

  private fun drawLayout(canvas: Canvas, layout: StaticLayout?, layoutAlpha: Float) {
    if (layout == null || layoutAlpha <= 0) {
      return
    }

    val layoutSave = canvas.save()
    textPaint.alpha = (255f * layoutAlpha).toInt()
    // Centres the text block vertically on bounds.top. Horizontal centring comes from the layout's
    // full-width, centre alignment.
    canvas.translate(0f, bounds.top - (layout.height / 2f))
    layout.draw(canvas)
    canvas.restoreToCount(layoutSave)
  }

  private fun relayout(layout: StaticLayout?): StaticLayout? {
    return if (layout != null) {
      // Rebuilds the layout with the same text at the current measured width, or keeps null.
      createLayout(layout.text)
    } else {
      null
    }
  }

  private fun createLayout(sequence: CharSequence): StaticLayout =
      StaticLayout(sequence, textPaint, measuredWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)

  private fun measureDots(count: Int): Int =
      (count * 2 * dotRadius + (count - 1) * dotSpacing).toInt()

  private fun measureContentWidth(): Int {
    val dotsWidth = measureDots(pinLength)
    val errorTextWidth = errorLayout?.width ?: 0
    val instructionsTextWidth = instructionsLayout?.width ?: 0
    return max(dotsWidth, max(errorTextWidth, instructionsTextWidth))
  }

  private fun measureContentHeight(): Int {
    // Height is the larger of the dot paint's text extent and one dot diameter.
    val dotsHeight = abs(dotPaint.descent() + dotPaint.ascent()).toInt()
    return max(dotsHeight, (2 * dotRadius).toInt())
  }

  inner class ErrorAnimation : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
      errorAlpha = interpolatedTime
      // Multiplying by (1 − t) on every frame compounds, so instructions and dots fade faster than
      // linearly and reach zero at t = 1. The backspace factor hits zero by t = 0.5.
      instructionsAlpha *= (1f - interpolatedTime)
      dotsAlpha *= (1f - interpolatedTime)
      backspaceAlpha *= max(0f, 1f - (2f * interpolatedTime))
      postInvalidate()
    }
  }

  inner class ResetAnimation : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
      // Dots and backspace are set straight to t, so they always end fully opaque, while both
      // messages fade out by compounding.
      dotsAlpha = interpolatedTime
      backspaceAlpha = interpolatedTime
      errorAlpha *= (1f - interpolatedTime)
      instructionsAlpha *= (1f - interpolatedTime)
      postInvalidate()
    }
  }

  inner class InstructionsAnimation : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
      // Mirrors ErrorAnimation with the roles of error and instructions swapped.
      instructionsAlpha = interpolatedTime
      errorAlpha *= (1f - interpolatedTime)
      dotsAlpha *= (1f - interpolatedTime)
      backspaceAlpha *= max(0f, 1f - (2f * interpolatedTime))
      postInvalidate()
    }
  }

  inner class DotsAnimation : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
      dots.forEach {
        // Sets each fall linearly in interpolated time toward its own max. onDraw reads the result
        // as a vertical offset.
        it.progress = interpolatedTime * it.max
      }
      postInvalidate()
    }
  }

  /**
   * Shared by two uses. In dotStates, max is 1 and progress is the dot's scale. In dots, progress
   * is a fall distance that ends at max.
   */
  class DotProgress(var progress: Float, val max: Float, var animator: ObjectAnimator? = null) {

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other?.javaClass != javaClass) return false

      other as DotProgress
      if (progress.compareTo(other.progress) != 0) return false
      if (max.compareTo(other.max) != 0) return false
      if (animator != other.animator) return false

      return true
    }

    override fun hashCode(): Int {
      var result = progress.hashCode()
      result = 31 * result + max.hashCode()
      result = 31 * result + (animator?.hashCode() ?: 0)
      return result
    }

    override fun toString(): String =
        "Progress(progress=$progress, max=$max, animator=$animator)"
  }

  /**
   * set stores scale × max. get returns the raw progress, which equals the scale for the max-1
   * entries this view creates.
   */
  class DotScaleProperty : Property<DotProgress, Float>(Float::class.java, "DOT_SCALE_PROP") {
    override fun get(prog: DotProgress): Float {
      return readScale(prog)
    }

    override fun set(prog: DotProgress, value: Float) {
      applyScale(prog, value)
    }

    fun applyScale(prog: DotProgress, scale: Float) {
      prog.progress = scale * prog.max
    }

    fun readScale(prog: DotProgress): Float {
      return prog.progress
    }
  }

}
