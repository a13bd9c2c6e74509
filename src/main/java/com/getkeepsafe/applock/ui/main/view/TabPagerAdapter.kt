/*
 * Builds pager pages from title and factory pairs, and keeps a live list of the fragments the
 * pager currently holds. addFragments appends pairs and refreshes the pager. getItem runs a
 * factory only when the base adapter needs a new fragment. instantiateItem and destroyItem add
 * entries to and remove entries from the tracked list.
 */
package com.getkeepsafe.applock.ui.main.view

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

class TabPagerAdapter<T : Fragment>(fm: FragmentManager,
                             private val listener: OnFirstItemListener? = null) :
    FragmentPagerAdapter(fm) {
    /**
     * The factory and title lists share indices, so entry i of each belongs to page i.
     */
    private val fragmentFactories = ArrayList<() -> T>()
    private val titles = ArrayList<String>()
    private val instantiatedFragments = ArrayList<T>()

    val fragments: List<T>
        get() = instantiatedFragments

    // Title of the page at this position
    override fun getPageTitle(position: Int): CharSequence = getTitle(position)

    @SafeVarargs
    fun addFragments(vararg fragments: Pair<String, () -> T>) {
        fragments.indices.forEach { i ->
            val p = fragments[i]
            titles.add(p.first)
            fragmentFactories.add(p.second)
        }

        notifyDataSetChanged()
    }

    fun getTitle(position: Int) = titles[position]

    // Creates the fragment for this position
    override fun getItem(position: Int) = fragmentFactories[position].invoke()

    // Number of pages
    override fun getCount() = fragmentFactories.size

    // Keeps track of every fragment that gets instantiated
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = super.instantiateItem(container, position) as T
        instantiatedFragments += item

        // Fires each time the list grows from empty to one entry, not only the first time.
        if (instantiatedFragments.size == 1) {
            listener?.onFirstItemAdded()
        }

        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        instantiatedFragments.remove(obj as T)

        super.destroyItem(container, position, obj)
    }

    interface OnFirstItemListener {
        fun onFirstItemAdded()
    }
}
