// Stand-in for RxLifecycle's Kotlin bind helpers under their mangled name com.f.a.d.a_2: hands on to com.trello.rxlifecycle.LifecycleProvider.
package com.f.a.d

import com.trello.rxlifecycle.LifecycleProvider
import rx.Observable

object a_2 {
    fun <T> a(source: Observable<T>, provider: LifecycleProvider<*>): g.d_2<T> =
            g.d_2(source.compose(provider.bindToLifecycle<T>()))

    fun <T, E : Any> a(source: Observable<T>, provider: LifecycleProvider<E>, event: E): g.d_2<T> =
            g.d_2(source.compose(provider.bindUntilEvent<T>(event)))

    /** An RxJava 2 stream, taken until the provider's lifecycle ends it. */
    fun <T> a(source: io.reactivex.Observable<T>, provider: LifecycleProvider<*>): a.b.l<T> =
            a.b.l(source.takeUntil(io.reactivex.Observable.create<Unit> { e ->
                val s = Observable.never<Unit>().compose(provider.bindToLifecycle<Unit>())
                        .subscribe({}, { e.onError(it) }, { e.onNext(Unit) })
                e.setCancellable { s.unsubscribe() }
            }))
}
