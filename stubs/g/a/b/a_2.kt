// Stand-in for RxAndroid 1's rx.android.schedulers.AndroidSchedulers under its mangled name g.a.b.a_2.
package g.a.b

import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers

object a_2 {
    fun a(): Scheduler = AndroidSchedulers.mainThread()
}
