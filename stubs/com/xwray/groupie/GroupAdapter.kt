// Stand-in for Groupie (com.xwray.groupie), which no registry here serves: a RecyclerView adapter
// over the items added to it, with only the members this project calls.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class GroupAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    private val items = mutableListOf<Item<VH>>()
    private val boundItems = HashMap<VH, Item<VH>>()

    fun add(item: Item<VH>) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    fun remove(item: Item<VH>) {
        val position = items.indexOf(item)
        if (position < 0) return
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /** Each row's layout is its view type. */
    override fun getItemViewType(position: Int): Int = items[position].getLayout()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return items.first { it.getLayout() == viewType }.createViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        boundItems.remove(holder)?.unbind(holder)
        items[position].also { boundItems[holder] = it }.bind(holder, position)
    }

    override fun onViewRecycled(holder: VH) {
        boundItems.remove(holder)?.unbind(holder)
    }
}
