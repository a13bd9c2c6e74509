// Stand-in for RxJava 1's rx.Completable under its mangled name g.a_2: the short members callers use, handing on to rx.Completable.
package g

import rx.Completable
import rx.Scheduler

open class a_2(source: Completable) : Completable(Completable.OnSubscribe { source.unsafeSubscribe(it) }) {
    fun a(onComplete: g.c.a_2, onError: g.c.b_2<Throwable>): k = subscribe(onComplete, onError)
    fun b(): k = subscribe()
    fun b(scheduler: Scheduler): a_2 = a_2(subscribeOn(scheduler))

    companion object {
        fun a(action: g.c.a_2): a_2 = a_2(Completable.fromAction(action))
    }
}
