/*
 * Checks MainActivity after a signIn. It covers switching between the four sections with their
 * buttons, opening on the notifications section when started with a notification extra, showing
 * and storing a changed username, and signing out. Section checks look at the fragment held in
 * fl_main_section. Changes on the server side are made directly through ApiRequests against
 * PortalStub.
 */
package com.tl.techpass

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.tl.techpass.base.BaseApplication
import com.tl.techpass.base.session.SessionManager
import com.tl.techpass.services.api.ApiRequests
import com.tl.techpass.view.MainActivity
import com.tl.techpass.view.login.LoginActivity
import com.tl.techpass.view.section.AyarlarFragment
import com.tl.techpass.view.section.BildirimlerFragment
import com.tl.techpass.view.section.OturumlarFragment
import com.tl.techpass.view.section.UygulamalarFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MainTest : PortalTest() {

    /**
     * The shown section is whichever fragment occupies fl_main_section.
     */
    private fun section(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fl_main_section)

    @Test
    fun switchesBetweenTheFourSections() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no extras the first section shown is UygulamalarFragment.
        assertTrue(section(main) is UygulamalarFragment)
        // The map ends on the uygulamalar button, so every click moves away from the section then
        // shown, including the return to the first one.
        mapOf(R.id.btn_main_bildirimler to BildirimlerFragment::class.java, R.id.btn_main_oturumlar to OturumlarFragment::class.java,
            R.id.btn_main_ayarlar to AyarlarFragment::class.java, R.id.btn_main_uygulamalar to UygulamalarFragment::class.java
        ).forEach { (button, shown) ->
            main.findViewById<TextView>(button).performClick()
            // The fragment swap may only happen once the looper runs, so each click is followed by
            // polling.
            waitFor { shown.isInstance(section(main)) }
        }
        // An empty Bundle under the notification key is enough to open on BildirimlerFragment.
        val notification = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("notification", Bundle())
        assertTrue(section(Robolectric.buildActivity(MainActivity::class.java, notification).setup().get()) is BildirimlerFragment)
    }

    @Test
    fun updateKullaniciBilgiShowsAndStoresTheNewUsername() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val name = main.findViewById<TextView>(R.id.tv_main_kullanici)
        assertEquals("Ayşe Yılmaz (ayse)", name.text.toString())
        var reply: String? = null
        // The name is changed on the portal first, and PortalStub answers KullaniciAdDegistir with
        // the string false on success.
        ApiRequests.kullaniciAdDegistir("aysey") { reply = it }
        waitFor { reply == "false" }
        // updateKullaniciBilgi fetches the user again, so the header follows the portal's new
        // KULLANICIAD.
        main.updateKullaniciBilgi()
        waitFor { name.text.toString() == "Ayşe Yılmaz (aysey)" }
        // A new SessionManager reads the stored user again, which proves the new name was saved
        // and not only shown.
        BaseApplication.sessionManager = SessionManager()
        assertEquals("aysey", BaseApplication.sessionManager.currentUser?.KULLANICIAD)
    }

    @Test
    fun signOutClosesTheSessionAndOpensLogin() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.btn_main_cikis).performClick()
        waitFor { main.isFinishing }
        assertNull(BaseApplication.sessionManager.currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
