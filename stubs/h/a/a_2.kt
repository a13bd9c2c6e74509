// Stand-in for Timber under its mangled name h.a.a_2, kept for the billing state, which the tidy leaves as it is: hands on to timber.log.Timber.
package h.a

import timber.log.Timber

object a_2 {
    fun a(): Int = Timber.treeCount()

    fun b(message: String, vararg args: Any?) = Timber.d(message, *args)

    fun c(t: Throwable, message: String, vararg args: Any?) = Timber.e(t, message, *args)
}
