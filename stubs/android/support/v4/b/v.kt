// Stand-in for the support library's FragmentPagerAdapter under its mangled name android.support.v4.b.v: its members under the short names subclasses override and call.
package android.support.v4.b

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

abstract class v(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    abstract fun a(position: Int): Fragment
    abstract fun b(): Int
    abstract fun c(position: Int): CharSequence
    fun c() = notifyDataSetChanged()
    open fun a(container: ViewGroup?, position: Int): Any = super.instantiateItem(container, position)
    open fun a(container: ViewGroup?, position: Int, obj: Any?) = super.destroyItem(container, position, obj)

    override fun getItem(position: Int) = a(position)
    override fun getCount() = b()
    override fun getPageTitle(position: Int) = c(position)
    override fun instantiateItem(container: ViewGroup, position: Int) = a(container, position)
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = a(container, position, obj)
}
