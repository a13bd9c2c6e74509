package com.getkeepsafe.applock.ui.main.view

import android.support.v4.b.m
import android.support.v4.b.r
import android.support.v4.b.v
import android.view.ViewGroup

class TabPagerAdapter<T : m>(fm: r,
                             private val listener: OnFirstItemListener? = null) :
    v(fm) {
    /**
     * Titles and factories are added in pairs, so index i of both lists describes the same page.
     */
    private val fragmentFactories = ArrayList<() -> T>()
    private val titles = ArrayList<String>()
    private val instantiatedFragments = ArrayList<T>()

    /**
     * This returns the live tracked list rather than a copy, so callers see later additions and
     * removals.
     */
    val fragments: List<T>
        get() = instantiatedFragments

    // Title of the page at this position
    override fun c(position: Int): CharSequence = getTitle(position)

    @SafeVarargs
    fun addFragments(vararg fragments: Pair<String, () -> T>) {
        fragments.indices.forEach { i ->
            val p = fragments[i]
            titles.add(p.first)
            fragmentFactories.add(p.second)
        }

        c()
    }

    fun getTitle(position: Int) = titles[position]

    // Creates the fragment for this position
    override fun a(position: Int) = fragmentFactories[position].invoke()

    // Number of pages
    override fun b() = fragmentFactories.size

    // Keeps track of every fragment that gets instantiated
    override fun a(container: ViewGroup?, position: Int): Any {
        val item = super.a(container, position) as T
        instantiatedFragments += item

        // This fires whenever the tracked list goes from empty to one item, so it can fire again
        // after every tracked fragment is removed.
        if (instantiatedFragments.size == 1) {
            listener?.onFirstItemAdded()
        }

        return item
    }

    override fun a(container: ViewGroup?, position: Int, obj: Any?) {
        instantiatedFragments.remove(obj as T)

        super.a(container, position, obj)
    }

    interface OnFirstItemListener {
        fun onFirstItemAdded()
    }
}
