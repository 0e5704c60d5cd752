// Stand-in for Groupie's Item: one row of a GroupAdapter.
package com.xwray.groupie

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class Item<VH : RecyclerView.ViewHolder> {

    abstract fun getLayout(): Int

    abstract fun bind(viewHolder: VH, position: Int)

    open fun unbind(viewHolder: VH) {}

    abstract fun createViewHolder(itemView: View): VH
}
