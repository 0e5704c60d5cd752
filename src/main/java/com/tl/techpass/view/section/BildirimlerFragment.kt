/*
 * Shows the Bildirim records returned by ApiRequests.bildirimListe in a RecyclerView backed by a
 * Groupie adapter. onViewCreated attaches the adapter, which is held in a field, to the list and
 * then starts the fetch. The fetch callback sets the header text view depending on whether the
 * list came back empty, then fills the adapter with one BildirimItem per record.
 */
package com.tl.techpass.view.section

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tl.techpass.R
import com.tl.techpass.data.remote.model.Bildirim
import com.tl.techpass.services.api.ApiRequests
import com.tl.techpass.view.base.BaseFragment
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

class BildirimlerFragment : BaseFragment() {

    val bildirimAdapter = GroupAdapter<GroupieViewHolder>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rv_bildirimler = requireView().findViewById<RecyclerView>(R.id.rv_bildirimler)
        rv_bildirimler.layoutManager = LinearLayoutManager(rv_bildirimler.context)
        rv_bildirimler.adapter = bildirimAdapter

        fetchBildirimler()
    }

    /**
     * Can be called again to reload; each call replaces the rows once a non-null response arrives.
     */
    fun fetchBildirimler() {
        ApiRequests.bildirimListe {
            // A null response leaves both the list and the header untouched; an empty list only
            // changes the header text and then clears the adapter.
            it?.let {
                if (it.size == 0) {
                    // The view is looked up through the nullable fragment view, so a response that
                    // arrives after the view is destroyed changes nothing.
                    view?.findViewById<TextView>(R.id.tv_bildirimler_temizle)
                        ?.text = "Bildirim bulunmamaktadır."
                } else {
                    view?.findViewById<TextView>(R.id.tv_bildirimler_temizle)
                        ?.setOnClickListener {
                        }
                }

                // The adapter outlives the view, so rows from an earlier fetch go first.
                bildirimAdapter.clear()
                it.forEach {
                    bildirimAdapter.add(BildirimItem(it){
                        item,view->

                    })
                }
            }
        }
    }

    inner class BildirimItem(
        val bildirim: Bildirim,
        val itemClickListener: OnItemClickListener
    ) : Item() {
        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            viewHolder.itemView.findViewById<TextView>(R.id.tv_listitem_bildirim)
                ?.text = bildirim.MESAJ.toString()
        }

        override fun unbind(viewHolder: GroupieViewHolder) {
            super.unbind(viewHolder)
            Glide.with(viewHolder.itemView)
                .clear(viewHolder.itemView.findViewById<TextView>(R.id.tv_listitem_bildirim))
        }

        override fun getLayout(): Int {
            return R.layout.listitem_bildirim
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_bildirimler
}
