// Stand-in for RxJava 1's rx.Observable under its mangled name g.d_2: the short operators callers use, handing on to rx.Observable.
package g

import rx.Observable
import rx.Observer
import rx.Scheduler
import java.util.concurrent.TimeUnit

open class d_2<T>(source: Observable<T>) : Observable<T>(Observable.OnSubscribe<T> { source.unsafeSubscribe(it) }) {
    fun a(scheduler: Scheduler): d_2<T> = d_2(observeOn(scheduler))
    fun a(onError: g.c.b_2<Throwable>): d_2<T> = d_2(doOnError(onError))
    fun a(count: Long): d_2<T> = d_2(retry(count))
    fun <R> a(transformer: Transformer<in T, out R>): d_2<R> = d_2(compose(transformer))
    fun a(onNext: g.c.b_2<in T>, onError: g.c.b_2<Throwable>): k = subscribe(onNext, onError)
    fun b(predicate: (T) -> Boolean): d_2<T> = d_2(filter(predicate))
    fun b(onNext: g.c.b_2<in T>): d_2<T> = d_2(doOnNext(onNext))
    fun c(): a_2 = a_2(toCompletable())
    fun c(onNext: g.c.b_2<in T>): k = subscribe(onNext)
    fun c(observer: Observer<in T>): k = subscribe(observer)
    fun c(time: Long, unit: TimeUnit): d_2<T> = d_2(delay(time, unit))
    fun <R> d(mapper: g.c.d_2<in T, out R>): d_2<R> = d_2(map(mapper))
    fun e(resume: g.c.d_2<in Throwable, out Observable<out T>>): d_2<T> = d_2(onErrorResumeNext(resume))
    fun g(): d_2<T> = d_2(first())

    companion object {
        fun <T> b(value: T): d_2<T> = d_2(Observable.just(value))
        fun <T> d(): d_2<T> = d_2(Observable.empty())
    }
}
