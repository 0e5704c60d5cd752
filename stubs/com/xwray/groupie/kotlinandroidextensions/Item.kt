// Stand-in for Groupie's kotlinandroidextensions Item and GroupieViewHolder.
package com.xwray.groupie.kotlinandroidextensions

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Unlike Groupie's, this holder is no LayoutContainer.
 */
class GroupieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

abstract class Item : com.xwray.groupie.Item<GroupieViewHolder>() {
    override fun createViewHolder(itemView: View) = GroupieViewHolder(itemView)
}
