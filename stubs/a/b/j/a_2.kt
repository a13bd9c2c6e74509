// Stand-in for RxJava 2's io.reactivex.schedulers.Schedulers under its mangled name a.b.j.a_2.
package a.b.j

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

object a_2 {
    fun b(): Scheduler = Schedulers.io()
}
