// Stand-in for RxJava 1's rx.Subscription under its mangled name g.k.
package g

typealias k = rx.Subscription

/** unsubscribe() under its short name. */
fun k.n_() = unsubscribe()
