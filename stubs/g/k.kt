// Stand-in for RxJava 1's rx.Subscription under its mangled name g.k, kept for Switchboard.kt (not converted here): g.a_2.b() returns it.
package g

typealias k = rx.Subscription
