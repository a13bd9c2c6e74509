// Stand-in for RxJava 1's rx.schedulers.Schedulers under its mangled name g.h.a_2, kept for Switchboard.kt (not converted here): c() = io().
package g.h

import rx.Scheduler
import rx.schedulers.Schedulers

object a_2 {
    fun c(): Scheduler = Schedulers.io()
}
