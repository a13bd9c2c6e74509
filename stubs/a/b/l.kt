// Stand-in for RxJava 2's io.reactivex.Observable under its mangled name a.b.l: an io.reactivex.Observable over a source, as RxLifecycle's stand-in (com.f.a.d.a_2) hands it out.
package a.b

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Observer

open class l<T>(private val source: ObservableSource<T>) : Observable<T>() {
    override fun subscribeActual(observer: Observer<in T>) = source.subscribe(observer)
}
