// Stand-in for a RecyclerView item adapter library's item under its mangled name com.github.ajalt.a.c_2 (no registry serves it): an item with its layout that binds its own view.
package com.github.ajalt.a

import android.view.View

abstract class c_2<V : View>(val layout: Int) {
    abstract fun a(itemView: V, position: Int)
}
