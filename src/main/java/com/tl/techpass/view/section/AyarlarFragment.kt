/*
 * Builds the settings screen: it wires a notification button and a version label, then fills a
 * RecyclerView with four AyarItem rows, each carrying its own click action. One row renames the
 * user through a MaterialDialog and ApiRequests, one opens SifreDegistirActivity, and one launches
 * ImagePicker, whose result comes back through onActivityResult and is uploaded as the avatar. The
 * last row is checkable and sends its checked state to the server. Server replies arrive
 * asynchronously, so handlers check activity or isAdded before showing dialogs, and they ask
 * MainActivity to refresh user info after a successful change.
 */
package com.tl.techpass.view.section

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.input.getInputField
import com.esafirm.imagepicker.features.ImagePicker
import com.quavatra.techlib.api.UploadCallbacks
import com.quavatra.techlib.optimisations.AutoStartPermissionHelper
import com.quavatra.techlib.utils.AppUtils
import com.quavatra.techlib.utils.AppUtils.infiniteLoadingCircle
import com.quavatra.techlib.utils.AppUtils.showDialog
import com.quavatra.techlib.utils.AppUtils.writeEx
import com.quavatra.techlib.utils.AppUtils.writeLog
import com.quavatra.techlib.utils.AppsEnum
import com.tl.techpass.R
import com.tl.techpass.base.BaseApplication
import com.tl.techpass.services.api.ApiRequests
import com.tl.techpass.view.MainActivity
import com.tl.techpass.view.base.BaseFragment
import com.tl.techpass.view.login.SifreDegistirActivity
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item
import java.io.File

class AyarlarFragment : BaseFragment() {
    private val TAG = "TP_AyarlarFragment"

    val ayarAdapter = GroupAdapter<GroupieViewHolder>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The button only gets a click action when the helper reports an auto-start permission
        // screen for this device; otherwise it is hidden entirely.
        AutoStartPermissionHelper().apply {
            if (isAutoStartPermissionAvailable(requireActivity())) {
                view.findViewById<Button>(R.id.btn_notify_main)?.setOnClickListener {
                    showAutoStartPermissionDialog(requireActivity(), true, AppsEnum.TECHPASS)
                }
            } else {
                view.findViewById<Button>(R.id.btn_notify_main)?.visibility = View.GONE
            }
        }

        // getAppVersion can throw NameNotFoundException; in that case the label is hidden, but the
        // click listener below is still attached.
        try {
            view.findViewById<TextView>(R.id.tv_versionInfo)?.text = "Techpass v${AppUtils.getAppVersion(requireContext().applicationContext)}"
        } catch (ex: PackageManager.NameNotFoundException) {
            writeEx(TAG, "onViewCreated() ex: ", ex)
            view.findViewById<TextView>(R.id.tv_versionInfo)?.visibility = View.GONE
        }
        // Repeated taps on the version label show the device id and the user's id number
        var versionClickCounter = 0
        // The counter is checked before it is incremented, so the first dialog appears on the 6th
        // tap (counter 5 > 4), after which the counter resets and each further 5th tap shows it
        // again.
        view.findViewById<TextView>(R.id.tv_versionInfo)?.setOnClickListener {
            if (versionClickCounter>4) {
                versionClickCounter = 0
                try {
                    val deviceId = AppUtils.getDeviceId(requireContext().applicationContext)
                    // Nothing is shown if no device id is available; a null current user only
                    // makes the second line read null.
                    if (deviceId != null)
                        showDialog(requireActivity(),"INFO","d: $deviceId\nt: ${BaseApplication.sessionManager.currentUser?.TCKIMLIKNO}")
                } catch (ex: Exception) {
                    writeEx(TAG, "onViewCreated() versionInfo ex: ", ex)
                }
            }
            versionClickCounter++
        }
        view.findViewById<RecyclerView>(R.id.rv_ayarlar).let { ayarRV ->
            ayarRV.layoutManager = LinearLayoutManager(ayarRV.context)
            ayarRV.adapter = ayarAdapter

            ayarAdapter.add(AyarItem("Kullanıcı adını değiştir") { _, _ ->
                MaterialDialog(requireActivity()).show {
                    title(text = "Kullanıcı adı girin")
                    // The 14-character limit and allowEmpty = false are enforced by the dialog's
                    // input field, and the prefill falls back to an empty string when there is no
                    // current user.
                    input(hint = "", prefill = (BaseApplication.sessionManager.currentUser?.KULLANICIAD ?: "").toString(), inputType = InputType.TYPE_CLASS_TEXT, maxLength = 14, allowEmpty = false) { _, _ ->
                        val newUserName = getInputField().text.toString()
                        // This repeats the empty check inside the callback, so the request is
                        // never sent with a blank name.
                        if (newUserName.isEmpty()) {
                            showDialog(requireActivity(),"Uyarı","Kullanıcı adı boş olamaz!")
                            return@input
                        }
                        ApiRequests.kullaniciAdDegistir(newUserName) { resp ->
                            // The reply can come after the user has left this section, when activity is null.
                            resp?.let {
                                // Only the exact reply string "false" counts as success here; any
                                // other non-null reply, and a null reply, both show the error
                                // dialog.
                                if (it == "false") {
                                    activity?.let { a -> showDialog(a,"Başarılı","Kullanıcı adı değiştirilmiştir.") }
                                    (this@AyarlarFragment.activity as? MainActivity)?.updateKullaniciBilgi()
                                } else activity?.let { a -> showDialog(a,"Hata","Kullanıcı adı değiştirirken bir hata oluştu!") }
                            }?: kotlin.run {
                                activity?.let { a -> showDialog(a,"Hata","Kullanıcı adı değiştirirken bir hata oluştu!") }
                            }
                        }
                    }
                    positiveButton(text = "Onayla")
                    negativeButton(text = "Vazgeç")
                }
            })

            ayarAdapter.add(AyarItem("Şifre güncelle") { _, itemView ->
                SifreDegistirActivity.startActivity(itemView.context)
            })
            // The picked image is not delivered here; ImagePicker returns it through this
            // fragment's onActivityResult.
            ayarAdapter.add(AyarItem("Profil fotoğrafı değiştir") { _, _ ->
                ImagePicker.create(this).single().start()
            })
            // Because this row is checkable, the action runs from the checkbox's change listener,
            // so isChecked already holds the new state and is sent as the string "true" or
            // "false".
            ayarAdapter.add(AyarItem("Şifre değiştirildiğinde tüm oturumları kapat", true) { _, itemView ->
                ApiRequests.tumOturumKapatSifreDegistir(itemView.findViewById<CheckBox>(R.id.cb_listitem_ayar).isChecked.toString()) { resp ->
                    writeLog(TAG, "tumOturumKapatSifreDegistir() resp: $resp")
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // shouldHandle filters out results that belong to other requests, and those results fall
        // through to super below.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val image = ImagePicker.getFirstImageOrNull(data)
            // Both the image and an attached fragment are required, because requireActivity is
            // used for the progress dialog.
            if (image != null && activity != null && isAdded) {
                val progressDialog = infiniteLoadingCircle(requireActivity(), "Fotoğraf yükleniyor, lütfen bekleyin")
                progressDialog?.show()
                // The progress dialog is closed by onFinish or onError, while the success or
                // failure message comes from the trailing result lambda.
                ApiRequests.avatarUpload(File(image.path), object : UploadCallbacks {
                    override fun uploadStart() {writeLog(TAG,"uploadStart()") }
                    override fun onProgressUpdate(percentage: Int) {
                        writeLog(TAG,"onProgressUpdate() percent: $percentage")
                        progressDialog?.progress = percentage
                    }
                    override fun onFinish() { writeLog(TAG,"onFinish()"); progressDialog?.dismiss() }
                    override fun onError() { writeLog(TAG,"onError()"); progressDialog?.dismiss() }
                }) {success,resp ->
                    if (success) {
                        // The upload finishes later, so the fragment may already be detached;
                        // isAdded guards requireActivity, which would throw otherwise.
                        if (isAdded) {
                            showDialog(requireActivity(), "Uyarı", "Profil fotoğrafınız güncellenmiştir")
                            (activity as MainActivity).updateKullaniciBilgi()
                        }
                    } else if (isAdded) {
                        showDialog(requireActivity(), "Hata", "Yükleme işlemi sırasında bir hata oluştu!")
                    }
                }
            }
        }
        // super runs for every request, including ones already handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun getLayoutId() = R.layout.fragment_ayarlar

    /**
     * A settings row that holds a title, an optional checkbox and the action to run when it is
     * activated.
     */
    inner class AyarItem (
        val title: String,
        val isCheckable: Boolean = false,
        val itemClickListener: OnItemClickListener
    ) : Item(){
        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            viewHolder.itemView.findViewById<TextView>(R.id.tv_listitem_ayar)?.text = this.title
            // INVISIBLE, unlike GONE, keeps the checkbox's space, so titles line up whether or not
            // a row is checkable.
            if (this.isCheckable) {
                viewHolder.itemView.findViewById<CheckBox>(R.id.cb_listitem_ayar)?.visibility = View.VISIBLE
            } else {
                viewHolder.itemView.findViewById<CheckBox>(R.id.cb_listitem_ayar)?.visibility = View.INVISIBLE
            }

            // The listener is set on every bind, replacing any listener the recycled view had for
            // an earlier row.
            if (this.isCheckable) {
                viewHolder.itemView.findViewById<CheckBox>(R.id.cb_listitem_ayar)?.setOnCheckedChangeListener { compoundButton, b ->
                    itemClickListener.onItemClick(this, viewHolder.itemView)
                }
            }
            // For checkable rows, a tap on the row only flips the checkbox, and that change fires
            // the listener above, so the action runs once per toggle rather than twice.
            viewHolder.itemView.setOnClickListener {
                if (this.isCheckable) {
                    viewHolder.itemView.findViewById<CheckBox>(R.id.cb_listitem_ayar)?.isChecked = !viewHolder.itemView.findViewById<CheckBox>(R.id.cb_listitem_ayar).isChecked
                } else {
                    itemClickListener.onItemClick(this, viewHolder.itemView)
                }
            }
        }
        override fun getLayout(): Int {
            return R.layout.listitem_ayar
        }
    }
}
