// Stand-in for RxJava 1's rx.schedulers.Schedulers under its mangled name g.h.a_2.
package g.h

import rx.Scheduler
import rx.schedulers.Schedulers

object a_2 {
    fun b(): Scheduler = Schedulers.computation()
    fun c(): Scheduler = Schedulers.io()
}
