/*
 * Hosts the app's sections: each button replaces the fragment in fl_main_section, and the logout
 * button closes the session. On first creation it opens the notifications section when started
 * with a "notification" bundle extra, and the apps section otherwise. The header first shows the
 * stored user, then both name and avatar are fetched again from the portal. Logging out waits for
 * the portal's reply before clearing the local session and moving to LoginActivity.
 */
package com.tl.techpass.view

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.quavatra.techlib.utils.AppUtils
import com.tl.techpass.R
import com.tl.techpass.base.BaseApplication
import com.tl.techpass.services.api.ApiRequests
import com.tl.techpass.view.base.BaseActivity
import com.tl.techpass.view.login.LoginActivity
import com.tl.techpass.view.section.AyarlarFragment
import com.tl.techpass.view.section.BildirimlerFragment
import com.tl.techpass.view.section.OturumlarFragment
import com.tl.techpass.view.section.UygulamalarFragment
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {
    private val TAG = "TP_MainActivity"

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        // BaseActivity's onCreate sets the layout, so it must run before any of the synthetic view
        // lookups below.
        super.onCreate(savedInstanceState)

        AppUtils.writeLog(TAG, "->onCreate()")

        btn_main_uygulamalar.setOnClickListener { showSection(UygulamalarFragment()) }
        btn_main_bildirimler.setOnClickListener { showSection(BildirimlerFragment()) }
        btn_main_oturumlar.setOnClickListener { showSection(OturumlarFragment()) }
        btn_main_ayarlar.setOnClickListener { showSection(AyarlarFragment()) }
        btn_main_cikis.setOnClickListener { cikisYap() }

        // After a recreation the fragment manager restores the section that was showing; replacing
        // it again would throw away the user's place.
        if (savedInstanceState == null) {
            showSection(if (intent.getBundleExtra("notification") != null) BildirimlerFragment() else UygulamalarFragment())
        }
        // Shows the cached user at once, so the label is filled before the network replies arrive.
        showKullaniciBilgi()
        updateKullaniciBilgi()
    }

    private fun showSection(section: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fl_main_section, section).commit()
    }

    private fun showKullaniciBilgi() {
        val user = BaseApplication.sessionManager.currentUser ?: return
        // With AD "A", SOYAD "B" and KULLANICIAD "c" the label reads "A B (c)".
        tv_main_kullanici.text = "${user.AD} ${user.SOYAD} (${user.KULLANICIAD})"
    }

    /** Reads the user's name and avatar again; the new KULLANICIAD goes into the stored user. */
    fun updateKullaniciBilgi() {
        ApiRequests.kullaniciBilgiGetir { user ->
            val currentUser = BaseApplication.sessionManager.currentUser
            // If either user is null the label stays as it is. Only KULLANICIAD is taken from the
            // reply; the stored AD and SOYAD are kept.
            if (user != null && currentUser != null) {
                currentUser.KULLANICIAD = user.KULLANICIAD
                BaseApplication.sessionManager.updateUser(currentUser)
                showKullaniciBilgi()
            }
        }
        ApiRequests.avatarGetir { avatar ->
            if (avatar != null && !isDestroyed) Glide.with(this).load(avatar.avatar).into(iv_main_avatar)
        }
    }

    private fun cikisYap() {
        // The local logout and the navigation happen only once oturumKapat calls back.
        ApiRequests.oturumKapat {
            BaseApplication.sessionManager.logoutUser()
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing means Back from the login screen does not return here.
            finish()
        }
    }
}
