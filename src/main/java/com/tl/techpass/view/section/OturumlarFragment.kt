/*
 * Lists the open sessions returned by ApiRequests.acikOturumListe and lets the user close one
 * session or all of them. onViewCreated attaches the Groupie adapter and requests the list. Its
 * callback either writes a fixed message into the header for an empty list or makes the header
 * close every session, and then fills the adapter with OturumItem rows. Each row's close icon
 * passes the item to oturumKapat, which asks the server to close that session and removes the row
 * on success.
 */
package com.tl.techpass.view.section

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.quavatra.techlib.utils.AppUtils
import com.tl.techpass.R
import com.tl.techpass.base.BaseApplication
import com.tl.techpass.data.remote.model.BrowserInfo
import com.tl.techpass.services.api.ApiRequests
import com.tl.techpass.view.base.BaseFragment
import com.tl.techpass.view.login.LoginActivity
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

class OturumlarFragment : BaseFragment(){

    val oturumAdapter = GroupAdapter<GroupieViewHolder>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rv_oturumlar = requireView().findViewById<RecyclerView>(R.id.rv_oturumlar)
        rv_oturumlar.layoutManager = LinearLayoutManager(rv_oturumlar.context)
        rv_oturumlar.adapter = oturumAdapter

        ApiRequests.acikOturumListe {
            it?.let {
                // On an empty list the header gets no click listener, so the close-all action can
                // only be reached while sessions exist.
                if (it.size == 0){
                    this@OturumlarFragment.view?.findViewById<TextView>(R.id.tv_oturumlar_tumunusonlandir)
                        ?.text = "Açık oturumunuz bulunmamaktadır."
                }else{
                    this@OturumlarFragment.view?.findViewById<TextView>(R.id.tv_oturumlar_tumunusonlandir)
                        ?.setOnClickListener{
                            ApiRequests.tumOturumKapat {
                                // The service answers "false" when the sessions were closed
                                if (it == "false"){
                                    // context is null once the user has left this section.
                                    context?.let { AppUtils.showDialog(it,
                                                        "Başarılı",
                                                        "Tüm oturumlarınız kapatılmıştır",
                                                        false,"Tamam"){
                                        // This runs when the success dialog's button is pressed.
                                        // The local session is cleared before the login screen
                                        // starts, and finish ends this activity so that Back does
                                        // not return to it.
                                        BaseApplication.sessionManager.logoutUser()
                                        startActivity(Intent(requireActivity(),LoginActivity::class.java))
                                        requireActivity().finish()
                                    } }
                                }else{
                                    context?.let { AppUtils.showDialog(it,"Hata", "Oturumlar kapatılırken hata oluştu!" ) }
                                }
                            }
                        }
                }

                // The adapter is cleared before adding, so rows from an earlier load do not stay
                // next to the new ones.
                oturumAdapter.clear()
                it.forEach {
                    oturumAdapter.add(OturumItem(it) {
                            // The listener receives a plain Groupie item, so it is cast back to
                            // OturumItem; only OturumItem rows are added here, so the cast holds.
                            item: com.xwray.groupie.Item<*>, view ->
                        oturumKapat(item as OturumItem)
                    })
                }
            }
        }
    }

    fun oturumKapat(oturumItem: OturumItem) {
        // The request carries the row's IDUYGULAMA, converted to a string, together with its UA
        // field.
        ApiRequests.acikOturumKapat(oturumItem.oturum.IDUYGULAMA.toString(), oturumItem.oturum.UA) {
            if (it == "false") {
                context?.let { AppUtils.showDialog(it, "Uyarı", "Oturum başarıyla kapatılmıştır") }
                // Passing the same item instance makes the adapter drop only that row, and the
                // other rows keep their order.
                oturumAdapter.remove(oturumItem)
            }else{
                context?.let { AppUtils.showDialog(it,"Hata", "Oturum kapatılırken hata oluştu!" ) }
            }
        }
    }

    inner class OturumItem(
        val oturum: BrowserInfo,
        val itemClickListener: OnItemClickListener
    ) : Item() {
        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            viewHolder.itemView.findViewById<TextView>(R.id.tv_listitem_oturum_apptitle)?.text = oturum.AD
            viewHolder.itemView.findViewById<TextView>(R.id.tv_listitem_oturum_info)?.text =
                oturum.BROWSEROSNAME + " / " + oturum.BROWSERNAME

            // The image URL is built by appending the row's RESIM value to a fixed base path.
            Glide.with(viewHolder.itemView)
                .load("https://portal.example/images/Uygulama/${oturum.RESIM}")
                .into(viewHolder.itemView.findViewById<ImageView>(R.id.iv_listitem_oturum_appicon))

            // The click listener is set again on every bind, so a recycled view reports the item
            // that is currently bound to it.
            viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_listitem_oturum_closesession)
                .setOnClickListener {
                    itemClickListener.onItemClick(
                        this,
                        viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_listitem_oturum_closesession)
                    )
                }
        }

        override fun getLayout(): Int = R.layout.listitem_oturum
    }

    override fun getLayoutId(): Int = R.layout.fragment_oturumlar
}
