/*
 * Drives LoginActivity and SifreDegistirActivity through Robolectric against the PortalStub that
 * PortalTest starts before each test. Each test types into fields, clicks, and then checks dialog
 * texts, toasts, the stored session user and the next started activity. Replies come from the
 * server thread and reach the UI only through the main looper, so most checks poll with waitFor
 * rather than assert once. Deep links are built by APIService.deepLinkToTechpass on a bare
 * Activity and taken as the Intent it starts. They are then given to LoginActivity either when it
 * is built or through newIntent.
 */
package com.tl.techpass

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.quavatra.techlib.api.APIService
import com.tl.techpass.base.BaseApplication
import com.tl.techpass.view.MainActivity
import com.tl.techpass.view.login.LoginActivity
import com.tl.techpass.view.login.SifreDegistirActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginTest : PortalTest() {

    @Test
    fun signIn_refusesEmptyAndWrongThenStoresTheUser() {
        // setup() runs create, start, resume and visible, so the form is laid out and clickable
        // before the first click.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.tv_login_forgotpassword).performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so the later null check
        // only sees starts made after this point.
        assertEquals(SifreDegistirActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val username = activity.findViewById<EditText>(R.id.et_login_username)
        val password = activity.findViewById<EditText>(R.id.et_login_password)
        activity.findViewById<TextView>(R.id.btn_login).performClick()
        // The empty-field check makes no request, so the dialog is read at once without waitFor.
        assertEquals("Kullanıcı adı veya şifre boş olamaz!", dialogText())

        username.setText(TC_AYSE)
        password.setText("yanlis")
        activity.findViewById<TextView>(R.id.btn_login).performClick()
        // PortalStub answers a wrong password with status 200 and a HATA object, and the screen
        // shows its own general message rather than the portal's text.
        waitFor { dialogText() == "Giriş işlemi sırasında beklenmedik bir hata oluştu!" }
        assertNull(BaseApplication.sessionManager.currentUser)
        assertNull(shadowOf(activity).nextStartedActivity)

        password.setText("Sifre.123")
        activity.findViewById<TextView>(R.id.btn_login).performClick()
        // Waiting on isFinishing covers the whole success path before the stored user and the
        // started activity are checked.
        waitFor { activity.isFinishing }
        // The stored user is built from PortalStub's userJson reply, which holds TCKIMLIKNO and a
        // fresh OTURUM but no SIFRE.
        assertEquals(TC_AYSE, BaseApplication.sessionManager.currentUser?.TCKIMLIKNO)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun unreachablePortal_showsTheScreensMessagesAndStoresNothing() {
        // Stopping the server before any request makes both screens fail at the connection rather
        // than on a portal reply.
        portal.stop()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_login_username).setText(TC_AYSE)
        login.findViewById<EditText>(R.id.et_login_password).setText("Sifre.123")
        login.findViewById<TextView>(R.id.btn_login).performClick()
        waitFor { dialogText() == "İnternet Bağlantınızı Kontrol Ediniz!" }
        assertNull(BaseApplication.sessionManager.currentUser)

        val change = Robolectric.buildActivity(SifreDegistirActivity::class.java).setup().get()
        change.findViewById<EditText>(R.id.et_sifredegistir_username).setText(TC_AYSE)
        change.findViewById<TextView>(R.id.btn_sifredegistir_eposta).performClick()
        // The change screen shows its general failure text here, not the network message, so each
        // screen's wording is checked on its own.
        waitFor { dialogText() == "Şifre değiştirilirken beklenmedik bir hata oluştu!" }
    }

    /**
     * Builds the link the way another app would: a throwaway Activity is the context, and the
     * started intent is read from its shadow instead of being delivered.
     */
    private fun deepLink(tcNo: String): Intent {
        val sisterApp = Robolectric.buildActivity(Activity::class.java).setup().get()
        APIService.deepLinkToTechpass("WT-7F3A", tcNo, sisterApp)
        return shadowOf(sisterApp).nextStartedActivity
    }

    @Test
    fun deepLink_signsIntoTheAppForTheSameUserOnly() {
        signIn()
        val link = deepLink(TC_AYSE)
        // Resolving through the package manager checks the manifest's intent filter, which
        // buildActivity with the intent would bypass.
        assertEquals(LoginActivity::class.java.name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        val controller = Robolectric.buildActivity(LoginActivity::class.java, link).setup()
        val activity = controller.get()
        // The TC number carried by the link fills the username field.
        assertEquals(TC_AYSE, activity.findViewById<EditText>(R.id.et_login_username).text.toString())
        var opened: Intent? = null
        // The intent is saved inside the condition because reading nextStartedActivity removes it
        // from the queue.
        waitFor { shadowOf(activity).nextStartedActivity?.also { opened = it } != null }
        // OTURUM must have the 36-character UUID form that PortalStub's open gives every new
        // session.
        assertTrue(opened!!.dataString!!.matches(Regex("https://worktable.example/sso\\?OTURUM=[0-9a-f-]{36}")))
        // A second link for the signed-in user, delivered to the running screen, is followed
        // again.
        controller.newIntent(deepLink(TC_AYSE))
        waitFor { shadowOf(activity).nextStartedActivity?.dataString?.startsWith("https://worktable.example/sso?") == true }

        // A link for a user other than the signed-in one only puts that TC number into the
        // username field.
        controller.newIntent(deepLink(TC_MEHMET))
        assertEquals(TC_MEHMET, activity.findViewById<EditText>(R.id.et_login_username).text.toString())
        // Built fresh with that link while a session is stored, the screen still goes straight to
        // MainActivity.
        val other = Robolectric.buildActivity(LoginActivity::class.java, deepLink(TC_MEHMET)).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(other).nextStartedActivity.component?.className)

        // A link that reaches the open screen before sign-in is followed once the user signs in.
        BaseApplication.sessionManager.logoutUser()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().newIntent(deepLink(TC_AYSE)).get()
        // The username already came from the link, so only the password is typed.
        login.findViewById<EditText>(R.id.et_login_password).setText("Sifre.123")
        login.findViewById<TextView>(R.id.btn_login).performClick()
        waitFor { shadowOf(login).nextStartedActivity?.dataString?.startsWith("https://worktable.example/sso?") == true }
    }

    @Test
    fun passwordChange_checksInputAndNeedsTheRightCode() {
        // The returned user gives the TC number typed later and the key for reading portal.codes.
        val user = signIn()
        val activity = Robolectric.buildActivity(SifreDegistirActivity::class.java).setup().get()
        val send = activity.findViewById<TextView>(R.id.btn_sifredegistir_eposta)
        send.performClick()
        // Input checks answer with toasts and before any request, so they are read without
        // waiting.
        assertEquals("Kullanıcı adı boş olamaz!", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.et_sifredegistir_username).setText(TC_MEHMET)
        activity.findViewById<EditText>(R.id.et_sifredegistir_password).setText("Yeni.789")
        activity.findViewById<EditText>(R.id.et_sifredegistir_passwordcheck).setText("Yeni.780")
        send.performClick()
        assertEquals("Girdiğiniz şifreler birbiriyle aynı olmalıdır!", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.et_sifredegistir_passwordcheck).setText("Yeni.789")
        send.performClick()
        // Mehmet's code goes to his phone, the one case of the phone wording.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title)?.text == "Telefonunuza gelen kodu girin" }
        // Left unanswered, his code stays in portal.codes under his own TC number and does not
        // affect the user checked below.
        ShadowDialog.getLatestDialog().dismiss()
        activity.findViewById<EditText>(R.id.et_sifredegistir_username).setText(user.TCKIMLIKNO)

        // Each send is a new request, so PortalStub draws a new six-digit code and stores the new
        // password again. The code argument maps that code to the text typed into the dialog.
        fun enterCode(code: (String) -> String) {
            send.performClick()
            // Waits for the code dialog itself, because an earlier dialog can still be the latest
            // one until this one shows.
            waitFor { ShadowDialog.getLatestDialog() is MaterialDialog && ShadowDialog.getLatestDialog().isShowing }
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            // getValue throws if no code is pending, so this must run after the send reply has
            // arrived.
            dialog.getInputField().setText(code(portal.codes.getValue(user.TCKIMLIKNO)))
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
        }
        // Prefixing 1 gives a seven-digit wrong code, e.g. 483920 becomes 1483920.
        enterCode { "1$it" }
        // SifreDegistirOnayKod removes the code on every try, right or wrong, so its absence shows
        // the wrong code reached the portal.
        waitFor { portal.codes[user.TCKIMLIKNO] == null }
        // The old password still signs in after the refused code.
        signIn(TC_AYSE, "Sifre.123")
        // After the refusal the latest dialog is still a MaterialDialog, not the AlertDialog used
        // for the success message.
        assertTrue(ShadowDialog.getLatestDialog() is MaterialDialog)

        // A new round is needed for the right code because the refused one was used up.
        enterCode { it }
        waitFor { dialogText()?.startsWith("Şifreniz başarıyla değiştirilmiştir") == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the success dialog clears the stored user and starts LoginActivity.
        waitFor { BaseApplication.sessionManager.currentUser == null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The new password signs in because PortalStub wrote it into the user's SIFRE when the
        // code matched.
        assertEquals(TC_AYSE, signIn(TC_AYSE, "Yeni.789").TCKIMLIKNO)
    }
}
