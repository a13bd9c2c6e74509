// Stand-in for a RecyclerView item adapter library's plain item under its mangled name com.github.ajalt.a.b_2 (no registry serves it): an item bound through its plain View.
package com.github.ajalt.a

import android.view.View

abstract class b_2(layout: Int) : c_2<View>(layout)
