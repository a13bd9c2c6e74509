// Stand-in for RxJava 1's rx.Completable under its mangled name g.a_2, kept for Switchboard.kt (not converted here; g.d_2.c() of the billing state's g.d_2 builds it): the short members Switchboard calls, handing on to rx.Completable.
package g

import rx.Completable
import rx.Scheduler

open class a_2(source: Completable) : Completable(Completable.OnSubscribe { source.unsafeSubscribe(it) }) {
    fun b(): k = subscribe()
    fun b(scheduler: Scheduler): a_2 = a_2(subscribeOn(scheduler))
}
