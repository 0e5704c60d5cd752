/*
 * Shows a list of apps fetched from the API. Tapping an app logs in to it and opens its callback
 * URL in another app. onViewCreated attaches the shared adapter to the RecyclerView before
 * fetching, so the fetch callback can fill the adapter at any time. Each UygulamaItem binds one
 * app's name and image, and unbind cancels that row's image load.
 */
package com.tl.techpass.view.section

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.quavatra.techlib.utils.AppUtils
import com.tl.techpass.R
import com.tl.techpass.data.remote.model.Uygulama
import com.tl.techpass.services.api.ApiRequests
import com.tl.techpass.view.base.BaseFragment
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

class UygulamalarFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_uygulamalar
    }

    private val TAG = "TP_UygulamalarFragment"

    /**
     * Created with the fragment and kept across view recreation, so items refilled by
     * fetchUygulamalar survive until the next clear.
     */
    val uygulamaAdapter = GroupAdapter<GroupieViewHolder>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rv_uygulamalar = requireView().findViewById<RecyclerView>(R.id.rv_uygulamalar)
        rv_uygulamalar.layoutManager = LinearLayoutManager(rv_uygulamalar.context)
        rv_uygulamalar.adapter = uygulamaAdapter

        fetchUygulamalar()
    }

    fun fetchUygulamalar() {
        // A null list leaves the adapter as it is, so rows already shown stay.
        ApiRequests.uygulamaWebMobil(requireActivity()) { uygulamaListesi ->
            uygulamaListesi?.let {
                // Clearing first keeps repeated fetches from duplicating rows.
                uygulamaAdapter.clear()
                uygulamaListesi.forEach {
                    uygulamaAdapter.add(UygulamaItem(it))
                }
            }
        }
    }

    /**
     * Inner, so the click handler can call the fragment's startActivity and reach its activity.
     */
    inner class UygulamaItem(private val uygulama: Uygulama) : Item() {

        override fun getLayout(): Int {
            return R.layout.listitem_uygulama
        }

        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            val tv_uygulama = viewHolder.itemView.findViewById<TextView>(R.id.tv_listitem_uygulama)
            tv_uygulama?.text = "${uygulama.AD}"

            Glide.with(viewHolder.itemView)
                .load("https://techpass.example/images/Uygulama/${uygulama.RESIM}")
                .into(viewHolder.itemView.findViewById<ImageView>(R.id.iv_listitem_uygulama))


            // Log in to the selected app, then open its callback URL with the returned session
            viewHolder.itemView.setOnClickListener {
                // The app key is sent as a string; nothing happens when the login result is null.
                ApiRequests.loginUygulama(uygulama.UANAHTAR.toString(), null, viewHolder.itemView.context) { uygulamayonlendir ->
                    uygulamayonlendir?.let {
                        // The session is appended as a query, e.g. callback cb with OTURUM 42
                        // gives cb?OTURUM=42.
                        val callbackUrl = uygulama.CALLBACKURL + "?OTURUM=${it.OTURUM}"
                        val i = Intent(Intent.ACTION_VIEW)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        i.data = Uri.parse(callbackUrl)
                        // Exceptions from startActivity are logged and shown in a dialog, e.g.
                        // when no app can open the URL or the fragment is detached. The dialog is
                        // skipped when the activity is null.
                        try{
                            startActivity(i)
                        }catch (ex: Exception){
                            AppUtils.writeEx(TAG, "loginUygulama() ex: ", ex)
                            activity?.let { AppUtils.showDialog(it, "Hata", "Yönlendirme işlemi sırasında bir hata oluştu") }
                        }


                    }
                }

            }


        }

        override fun unbind(viewHolder: GroupieViewHolder) {
            super.unbind(viewHolder)
            // Cancels the pending image load so a recycled row does not later receive this item's
            // image.
            Glide.with(viewHolder.itemView).clear(viewHolder.itemView.findViewById<ImageView>(R.id.iv_listitem_uygulama))
        }

        fun getUygulama(): Uygulama{
            return uygulama
        }

    }
}
