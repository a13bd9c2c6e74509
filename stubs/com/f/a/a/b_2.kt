// Stand-in for RxLifecycle 1's FragmentEvent under its mangled name com.f.a.a.b_2.
package com.f.a.a

typealias b_2 = com.trello.rxlifecycle.android.FragmentEvent
