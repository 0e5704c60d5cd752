/*
 * Robolectric tests of the settings section, reached through MainActivity and backed by
 * PortalTest's fake portal and its helpers (signIn, portal.codes, dialogText, waitFor).
 * openAyarlar builds a fresh MainActivity, opens the settings section and waits for its four rows.
 * The tests then cover renaming the user, the password row, uploading an avatar, the close-all
 * checkbox during a password change, the hidden version tap and the auto-start button.
 */
package com.tl.techpass

import android.app.Activity
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.quavatra.techlib.optimisations.PermissionDialogView
import com.tl.techpass.base.session.User
import com.tl.techpass.base.session.UserAvatar
import com.tl.techpass.services.api.ApiRequests
import com.tl.techpass.view.MainActivity
import com.tl.techpass.view.login.SifreDegistirActivity
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AyarlarTest : PortalTest() {

    /**
     * Set by openAyarlar; each call replaces it with a new activity.
     */
    private lateinit var main: MainActivity

    private fun openAyarlar(): RecyclerView {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_main_ayarlar).performClick()
        // The rows bind after the fragment transaction and any loading, so the test waits for all
        // four.
        waitFor { main.findViewById<RecyclerView>(R.id.rv_ayarlar)?.childCount == 4 }
        return main.findViewById(R.id.rv_ayarlar)
    }

    @Test
    fun usernameChangeAndPasswordRow() {
        signIn()
        val rows = openAyarlar()
        rows.getChildAt(0).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The dialog opens pre-filled with the current username.
        assertEquals("ayse", dialog.getInputField().text.toString())
        dialog.getInputField().setText("aysey")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // Waits until the header shows the new username in the "AD SOYAD (KULLANICIAD)" form that
        // MainActivity builds.
        waitFor { main.findViewById<TextView>(R.id.tv_main_kullanici).text.toString() == "Ayşe Yılmaz (aysey)" }
        assertEquals("Kullanıcı adı değiştirilmiştir.", dialogText())

        rows.getChildAt(1).performClick()
        // The second row starts SifreDegistirActivity.
        assertEquals(SifreDegistirActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // A second change whose reply comes after the user has gone on to another section.
        rows.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // Leaving the section before the reply arrives must not break the app; the apps section
        // still loads its two rows.
        main.findViewById<View>(R.id.btn_main_uygulamalar).performClick()
        waitFor { main.findViewById<RecyclerView>(R.id.rv_uygulamalar)?.childCount == 2 }
    }

    @Test
    fun avatarUploadSendsThePickedImage() {
        signIn()
        openAyarlar().getChildAt(2).performClick()
        // The third row starts a content picker for a result.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        val image = File(RuntimeEnvironment.getApplication().cacheDir, "avatar.jpg").apply { writeBytes(ByteArray(50000) { it.toByte() }) }
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // A progress dialog is shown for the upload and is closed once the success message
        // appears.
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        waitFor { dialogText() == "Profil fotoğrafınız güncellenmiştir" }
        assertTrue(!progress.isShowing)

        var avatar: UserAvatar? = null
        ApiRequests.avatarGetir { avatar = it }
        waitFor { avatar != null }
        // The avatar URL the portal now reports serves exactly the uploaded bytes.
        assertArrayEquals(image.readBytes(), URL(avatar!!.avatar).readBytes())
    }

    @Test
    fun closeAllBoxClosesSessionsOnPasswordChange() {
        val user = signIn()
        val box = openAyarlar().getChildAt(3)
        box.performClick()
        // The fourth row is a checkbox that toggles on a tap anywhere in the row.
        assertTrue(box.findViewById<CheckBox>(R.id.cb_listitem_ayar).isChecked)
        var reply: String? = null
        ApiRequests.sifreDegistir(user.TCKIMLIKNO, "Yeni.1", "Yeni.1") { reply = it }
        // The first step of the password change answers with text containing "@".
        waitFor { reply?.contains("@") == true }
        // portal.codes holds the confirmation code the fake portal issued for this TC number.
        ApiRequests.sifreDegistirOnayKod(user.TCKIMLIKNO, "Yeni.1", "Yeni.1", portal.codes.getValue(user.TCKIMLIKNO)) { reply = it }
        waitFor { reply == "true" }
        var info: User? = user
        ApiRequests.kullaniciBilgiGetir { info = it }
        // With the box checked, the password change closes the sessions, so fetching the user now
        // yields null.
        waitFor { info == null }
    }

    @Test
    fun versionLabelShowsDeviceIdAndTcOnTheSixthTap() {
        signIn()
        // ANDROID_ID is set before the section opens, so the label's dialog shows this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        openAyarlar()
        val version = main.findViewById<TextView>(R.id.tv_versionInfo)
        assertEquals("Techpass v1.0", version.text.toString())
        repeat(5) { version.performClick() }
        // Five taps show nothing yet.
        assertNull(ShadowDialog.getLatestDialog())
        version.performClick()
        // The sixth tap shows the device id and the TC number on two lines.
        assertEquals("d: a1b2c3\nt: $TC_AYSE", dialogText())
    }

    @Test
    fun autoStartButtonShowsOnlyWhereThePhoneHasTheScreen() {
        signIn()
        openAyarlar()
        // With no auto-start screen on the phone, the button is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.btn_notify_main).visibility)

        val screen = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        // After registering the screen, openAyarlar builds a new activity, so the button's
        // visibility is decided again.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addActivityIfNotPresent(screen)
        openAyarlar()
        main.findViewById<View>(R.id.btn_notify_main).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)?.getChildAt(0) is PermissionDialogView)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the queued main-thread work, so the started activity is recorded before it is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The started component is exactly the registered screen.
        assertEquals(screen, shadowOf(main).nextStartedActivity.component)
    }
}
