// Stand-in for RxRelay 1's PublishRelay under its mangled name com.c.a.c_2, kept for the billing state (BillingStateImpl creates it): an observable g.d_2 whose a(value) hands on to com.jakewharton.rxrelay.PublishRelay.
package com.c.a

import com.jakewharton.rxrelay.PublishRelay

class c_2<T> private constructor(private val relay: PublishRelay<T>) : g.d_2<T>(relay), g.c.b_2<T> {
    override fun a(t: T?) = relay.call(t)

    companion object {
        fun <T> a(): c_2<T> = c_2(PublishRelay.create())
    }
}
