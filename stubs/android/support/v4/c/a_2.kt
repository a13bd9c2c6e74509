// Stand-in for the support library's ContextCompat under its mangled name android.support.v4.c.a_2: c() hands on to getColor().
package android.support.v4.c

import android.content.Context
import android.support.v4.content.ContextCompat

object a_2 {
    fun c(context: Context, id: Int): Int = ContextCompat.getColor(context, id)
}
