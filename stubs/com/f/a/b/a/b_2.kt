// Stand-in for RxLifecycle 1's support RxFragment under its mangled name com.f.a.b.a.b_2.
package com.f.a.b.a

typealias b_2 = com.trello.rxlifecycle.components.support.RxFragment
