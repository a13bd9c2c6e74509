/*
 * Adapts a Kotlin lambda to RxJava's Action0 so Rx subscribers can run it.
 */
package com.getkeepsafe.applock.util2

import rx.functions.Action0

internal class ActionWrapper(private val action: () -> Unit): Action0 {
    override fun call() {
        action.invoke()
    }
}
