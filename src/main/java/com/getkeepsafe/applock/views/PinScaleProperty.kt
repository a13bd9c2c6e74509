/*
 * Lets an ObjectAnimator drive a Progress as a 0..1 scale, which is mapped onto progress through
 * its max.
 */
package com.getkeepsafe.applock.views

import android.util.Property

class PinScaleProperty(valClass: Class<Float>, name: String)
    : Property<PinTextView.Progress, Float>(valClass, name) {

    override fun set(obj: PinTextView.Progress, value: Float?) {
        setScale(obj, value)
    }

    override fun get(obj: PinTextView.Progress): Float = getScale(obj)


    fun setScale(obj: PinTextView.Progress, value: Float?) {
        // value must not be null, because `!!` throws on null; with max 1 and an overshoot value
        // of 1.2, progress becomes 1.2.
        obj.progress = obj.max * value!!
    }

    fun getScale(obj: PinTextView.Progress) = obj.progress / obj.max

}
