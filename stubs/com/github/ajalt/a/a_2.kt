// Stand-in for a RecyclerView item adapter library's adapter under its mangled name com.github.ajalt.a.a_2 (no registry serves it): a RecyclerView.Adapter over items that are either c_2 items binding themselves or objects of a class registered with a layout and a binder.
package com.github.ajalt.a

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlin.reflect.KClass

open class a_2<T : Any> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val registered = HashMap<Class<*>, Pair<Int, (T, View, Int) -> Unit>>()

    private val list = ArrayList<T>()

    /** The items; changes made through this list update the view. */
    private val items = object : AbstractMutableList<T>() {
        override val size get() = list.size
        override fun get(index: Int) = list[index]
        override fun set(index: Int, element: T) = list.set(index, element).also { notifyItemChanged(index) }
        override fun add(index: Int, element: T) = list.add(index, element).also { notifyItemInserted(index) }
        override fun removeAt(index: Int) = list.removeAt(index).also { notifyItemRemoved(index) }
    }

    fun d(): MutableList<T> = items

    /** Registers how objects of cls show: their layout and binder. The span, drag, swipe and last settings are unused by a plain list. */
    @Suppress("UNCHECKED_CAST")
    fun <U : T> a(cls: KClass<U>, layout: Int, span: Int, dragDirs: Int, swipeDirs: Int, extra: Any?, binder: (U, View, Int) -> Unit) {
        registered[cls.java] = Pair(layout, binder as (T, View, Int) -> Unit)
    }

    fun a(newItems: List<T>) {
        list.clear()
        list.addAll(newItems)
        notifyDataSetChanged()
    }

    fun a(item: T) = items.add(item)
    fun a(index: Int, item: T) = items.add(index, item)
    fun a(index: Int) = items.removeAt(index)
    fun a(predicate: (T) -> Boolean): Int = items.indexOfFirst(predicate)

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return if (item is c_2<*>) item.layout else registered.getValue(item.javaClass).first
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (item is c_2<*>) (item as c_2<View>).a(holder.itemView, position)
        else registered.getValue(item.javaClass).second(item, holder.itemView, position)
    }
}
