/*
 * Exercises the three list sections of MainActivity against PortalStub. The apps list is checked
 * together with opening an app through SSO, and the notifications list together with its empty
 * message. The open-sessions list is checked for closing one session, a close the portal refuses,
 * a close whose reply arrives after the user leaves the section, and closing all. Rows are read
 * from the RecyclerView's laid-out children once waitFor sees the expected count. refetched checks
 * that making a section's view again fetches its rows anew rather than adding to them.
 */
package com.tl.techpass

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.tl.techpass.base.BaseApplication
import com.tl.techpass.data.remote.model.BrowserInfo
import com.tl.techpass.services.api.ApiRequests
import com.tl.techpass.view.MainActivity
import com.tl.techpass.view.login.LoginActivity
import com.tl.techpass.view.section.OturumlarFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SectionsTest : PortalTest() {

    private fun openMain(sectionButton: Int? = null): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no button the default section stays shown.
        sectionButton?.let { main.findViewById<TextView>(it).performClick() }
        return main
    }

    private fun rows(main: MainActivity, list: Int, count: Int): RecyclerView {
        // childCount counts laid-out rows, so this waits for both the reply and layout.
        // findViewById can be null while a section is being swapped.
        waitFor { main.findViewById<RecyclerView>(list)?.childCount == count }
        return main.findViewById(list)
    }

    /** Detaches and attaches the shown section, so its view is made again, and counts its rows once they are fetched again. */
    private fun refetched(main: MainActivity, list: Int): Int {
        // The observer goes on the current adapter, so the count only works if the section keeps
        // this adapter when its view is made again.
        val adapter = main.findViewById<RecyclerView>(list).adapter!!
        var inserted = false
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted = true }
        })
        val section = main.supportFragmentManager.findFragmentById(R.id.fl_main_section)!!
        // commitNow applies each transaction at once, so the view is destroyed and rebuilt before
        // the wait starts.
        main.supportFragmentManager.beginTransaction().detach(section).commitNow()
        main.supportFragmentManager.beginTransaction().attach(section).commitNow()
        waitFor { inserted }
        return adapter.itemCount
    }

    private fun text(view: android.view.View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun uygulamalar_opensTheAppSignedInOrSaysItCannot() {
        signIn()
        val main = openMain()
        // PortalStub's UygulamaWebMobil lists every app without filtering by user.
        val rv = rows(main, R.id.rv_uygulamalar, 2)
        assertEquals("Worktable", text(rv.getChildAt(0), R.id.tv_listitem_uygulama))
        // Two rows again, not four, shows the refetch replaced the rows instead of adding to them.
        assertEquals(2, refetched(main, R.id.rv_uygulamalar))
        rv.getChildAt(0).performClick()
        var opened: Intent? = null
        waitFor { shadowOf(main).nextStartedActivity?.also { opened = it } != null }
        assertTrue(opened!!.dataString!!.matches(Regex("https://worktable.example/sso\\?OTURUM=[0-9a-f-]{36}")))

        // With checkActivities(true), starting an intent that no activity resolves throws, and the
        // second row is expected to show its redirect error dialog for that.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        rv.getChildAt(1).performClick()
        waitFor { dialogText() == "Yönlendirme işlemi sırasında bir hata oluştu" }
    }

    @Test
    fun bildirimler_listsNotificationsOrSaysThereAreNone() {
        signIn()
        val shown = openMain(R.id.btn_main_bildirimler)
        // PortalStub's BildirimListe returns only notifications whose ID_KULLANICI matches the
        // session's user.
        val rv = rows(shown, R.id.rv_bildirimler, 2)
        assertEquals("Yıl sonu izin planlarınızı girmeyi unutmayın.", text(rv.getChildAt(1), R.id.tv_listitem_bildirim))
        assertEquals(2, refetched(shown, R.id.rv_bildirimler))

        // This signIn replaces the stored user, and the test expects no notifications for
        // TC_MEHMET.
        signIn(TC_MEHMET, "Parola.456")
        val main = openMain(R.id.btn_main_bildirimler)
        waitFor { text(main.window.decorView, R.id.tv_bildirimler_temizle) == "Bildirim bulunmamaktadır." }
    }

    @Test
    fun oturumlar_closesOneKeepsARefusedOneAndClosesAll() {
        signIn()
        val empty = openMain(R.id.btn_main_oturumlar)
        // Right after signIn the only session is Techpass's own, whose app is null, so
        // AcikOturumListe has nothing to list.
        waitFor { text(empty.window.decorView, R.id.tv_oturumlar_tumunusonlandir) == "Açık oturumunuz bulunmamaktadır." }
        fun openApp(app: String) {
            var done = false
            // loginUygulama opens a session tied to the app, and only such sessions appear in the
            // open-sessions list.
            ApiRequests.loginUygulama(app, null, null) { done = it != null }
            waitFor { done }
        }
        openApp("WT-7F3A")
        openApp("VIU-21C9")
        // A new main fetches the list after both app sessions exist.
        val main = openMain(R.id.btn_main_oturumlar)
        var rv = rows(main, R.id.rv_oturumlar, 2)
        assertEquals("Worktable", text(rv.getChildAt(0), R.id.tv_listitem_oturum_apptitle))
        rv.getChildAt(0).findViewById<android.view.View>(R.id.iv_listitem_oturum_closesession).performClick()
        rv = rows(main, R.id.rv_oturumlar, 1)
        // The dialog is read without waiting because rows already waited for the close reply to
        // update the list.
        assertEquals("Oturum başarıyla kapatılmıştır", dialogText())

        var open: Array<BrowserInfo>? = null
        // The remaining session is closed behind the screen's back, so the screen's own close then
        // finds nothing.
        ApiRequests.acikOturumListe { open = it }
        waitFor { open != null }
        var closed: String? = null
        ApiRequests.acikOturumKapat(open!![0].IDUYGULAMA.toString(), open!![0].UA) { closed = it }
        // PortalStub replies with the string false when a close succeeds and with an error text
        // when no session matched.
        waitFor { closed == "false" }
        rv.getChildAt(0).findViewById<android.view.View>(R.id.iv_listitem_oturum_closesession).performClick()
        waitFor { dialogText() == "Oturum kapatılırken hata oluştu!" }
        // The refused row stays in the list.
        assertEquals(1, rv.childCount)

        openApp("WT-7F3A")
        // One new session replaces the stale row on refetch, so the count stays at one.
        assertEquals(1, refetched(main, R.id.rv_oturumlar))
        // The reply to a close comes after the user has gone on to another section.
        val section = main.supportFragmentManager.findFragmentById(R.id.fl_main_section) as OturumlarFragment
        rows(main, R.id.rv_oturumlar, 1).getChildAt(0).findViewById<android.view.View>(R.id.iv_listitem_oturum_closesession).performClick()
        main.findViewById<TextView>(R.id.btn_main_uygulamalar).performClick()
        // The held fragment's adapter must still drop the row even though the section is no longer
        // shown.
        waitFor { section.oturumAdapter.itemCount == 0 }

        openApp("WT-7F3A")
        main.findViewById<TextView>(R.id.btn_main_oturumlar).performClick()
        rows(main, R.id.rv_oturumlar, 1)
        // PortalStub's TumOturumKapat removes every session of the user, Techpass's own included.
        main.findViewById<TextView>(R.id.tv_oturumlar_tumunusonlandir).performClick()
        waitFor { dialogText() == "Tüm oturumlarınız kapatılmıştır" }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { main.isFinishing }
        assertNull(BaseApplication.sessionManager.currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
