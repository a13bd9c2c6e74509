// Stand-in for Timber under its mangled name h.a.a_2: hands on to timber.log.Timber.
package h.a

import timber.log.Timber

object a_2 {
    fun a(): Int = Timber.treeCount()
    fun a(tree: Timber.Tree) = Timber.plant(tree)

    fun a(message: String, vararg args: Any?) = Timber.v(message, *args)
    fun b(message: String, vararg args: Any?) = Timber.d(message, *args)
    fun c(message: String, vararg args: Any?) = Timber.i(message, *args)
    fun d(message: String, vararg args: Any?) = Timber.w(message, *args)
    fun e(message: String, vararg args: Any?) = Timber.e(message, *args)

    fun a(t: Throwable, message: String, vararg args: Any?) = Timber.d(t, message, *args)
    fun b(t: Throwable, message: String, vararg args: Any?) = Timber.w(t, message, *args)
    fun c(t: Throwable, message: String, vararg args: Any?) = Timber.e(t, message, *args)

    /** Timber.Tree, with log(...) under its short name a(...). */
    abstract class b_2 : Timber.Tree() {
        protected abstract fun a(priority: Int, tag: String?, message: String?, t: Throwable?)

        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = a(priority, tag, message, t)
    }
}
