// Stand-in for RxJava 1's rx.Observable under its mangled name g.d_2, kept for the billing state (BillingState returns it, com.c.a.c_2 extends it): hands on to rx.Observable.
package g

import rx.Observable

open class d_2<T>(source: Observable<T>) : Observable<T>(Observable.OnSubscribe<T> { source.unsafeSubscribe(it) })
