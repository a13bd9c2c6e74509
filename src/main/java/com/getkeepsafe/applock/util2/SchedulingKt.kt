package com.getkeepsafe.applock.util2

import rx.Completable
import rx.Scheduler
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

fun runOn(scheduler: Scheduler, func: () -> Unit): Subscription {
    // Runs func once on scheduler. Unsubscribing the result before then cancels it.
    return Completable.complete().observeOn(scheduler).subscribe(ActionWrapper(func))
}

fun runAfter(delayMs: Long, timeUnit: TimeUnit, func: () -> Unit): Subscription {
    // delayMs is counted in timeUnit. func runs on the main thread after the delay.
    return Completable.complete().delay(delayMs, timeUnit)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ActionWrapper(func))
}

fun postTo(scheduler: Scheduler, func: () -> Unit): Subscription = runOn(scheduler, func)

fun postDelayed(delay: Long, timeUnit: TimeUnit, func: () -> Unit): Subscription {
    // Posts func to the main thread's handler after the delay, so it runs on the main looper's
    // clock. Unsubscribing the result before then cancels it.
    return AndroidSchedulers.mainThread().createWorker().schedule(ActionWrapper(func), delay, timeUnit)
}

fun scheduleDelayed(delay: Long, timeUnit: TimeUnit, func: () -> Unit): Subscription = postDelayed(delay, timeUnit, func)
