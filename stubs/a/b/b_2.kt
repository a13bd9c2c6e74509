// Stand-in for RxJava 2's io.reactivex.Completable under its mangled name a.b.b_2.
package a.b

typealias b_2 = io.reactivex.Completable
