// Stand-in for RxJava 2's io.reactivex.Observable under its mangled name a.b.l: the short operators callers use, handing on to io.reactivex.Observable.
package a.b

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

open class l<T>(private val source: ObservableSource<T>) : Observable<T>() {
    override fun subscribeActual(observer: Observer<in T>) = source.subscribe(observer)

    fun b(onNext: (T) -> Unit): l<T> = l(doOnNext(onNext))
    fun c(onNext: (T) -> Unit): Disposable = subscribe(onNext)
    fun <R> d(mapper: (T) -> R): l<R> = l(map(mapper))
    fun g(): b_2 = ignoreElements()
}
