// Stand-in for RxJava 1's rx.Observable under its mangled name g.d_2, kept for the billing state (BillingState returns it, com.c.a.c_2 extends it) and for Switchboard.kt and f.a.a.e_2: the short operators Switchboard calls, handing on to rx.Observable.
package g

import rx.Observable

open class d_2<T>(source: Observable<T>) : Observable<T>(Observable.OnSubscribe<T> { source.unsafeSubscribe(it) }) {
    fun a(onError: g.c.b_2<Throwable>): d_2<T> = d_2(doOnError(onError))
    fun a(count: Long): d_2<T> = d_2(retry(count))
    fun b(onNext: g.c.b_2<in T>): d_2<T> = d_2(doOnNext(onNext))
    fun c(): a_2 = a_2(toCompletable())
    fun e(resume: g.c.d_2<in Throwable, out Observable<out T>>): d_2<T> = d_2(onErrorResumeNext(resume))

    companion object {
        fun <T> d(): d_2<T> = d_2(Observable.empty())
    }
}
