/*
 * Adjusts the app bar's fling handling using the last nested scroll direction, which
 * onNestedPreScroll records.
 */
package com.getkeepsafe.applock.animation

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View

class FlingBehavior : AppBarLayout.Behavior {
    private var scrollingUp: Boolean = false

    constructor()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onNestedFling(coordinatorLayout: CoordinatorLayout?, child: AppBarLayout, target: View?, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        // Align the fling with the direction of the last scroll
        var vY = velocityY
        // Flips the sign when it disagrees with the last scroll, e.g. with scrollingUp false, 500
        // becomes -500; a zero velocity is left alone.
        if (vY > 0 && !scrollingUp || vY < 0 && scrollingUp) {
            vY *= -1f
        }

        var cons = consumed
        // For a negative fling on a list, the consumed flag is replaced by whether the list's
        // first shown child is past the threshold, whatever value came in.
        if (target is RecyclerView && vY < 0) {
            val currScroll = target.getChildAt(0)
            val itemPos = target.getChildAdapterPosition(currScroll)

            // True only when the value from getChildAdapterPosition for the first child is strictly above
            // velocityThreshold (3), so 3 itself gives false.
            cons = itemPos > FlingConstants.velocityThreshold
        }

        return super.onNestedFling(coordinatorLayout, child, target, velocityX, vY, cons)
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout?, child: AppBarLayout?, target: View?, dx: Int, dy: Int, consumed: IntArray?) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed)
        // Recorded after the superclass handles the pre-scroll; a positive dy counts as scrolling
        // up.
        scrollingUp = dy > 0
    }


}
