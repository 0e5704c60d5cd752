/*
 * Lets a user change their password in two steps. Tapping the send button checks that the username
 * is not blank and that both password fields match, then asks the server to send a confirmation
 * code. The server's reply decides whether the code prompt mentions e-mail or phone. The prompt
 * then sends the typed code together with the same username and passwords. Only a reply of "true"
 * to that second request shows a success dialog, whose button ends the session and returns to the
 * login screen. A failed first request shows an error dialog, while any other second reply shows
 * nothing.
 */
package com.tl.techpass.view.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input
import com.quavatra.techlib.utils.AppUtils
import com.tl.techpass.R
import com.tl.techpass.services.api.ApiRequests
import com.tl.techpass.view.base.BaseActivity
import com.tl.techpass.base.BaseApplication
import kotlinx.android.synthetic.main.activity_sifredegistir.*

class SifreDegistirActivity : BaseActivity() {


    override fun getLayoutId() = R.layout.activity_sifredegistir

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        btn_sifredegistir_eposta?.setOnClickListener {
            // Username and passwords are all trimmed, and only the username must be non-blank, so
            // two empty password fields pass the match check: "" equals "", and mailgonder is
            // still called.
            val tcno = et_sifredegistir_username?.text.toString().trim()
            if (tcno.isEmpty()) {
                Toast.makeText(this, "Kullanıcı adı boş olamaz!", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val password = et_sifredegistir_password?.text.toString().trim()
            val password2 = et_sifredegistir_passwordcheck?.text.toString().trim()

            if (password != password2) {
                Toast.makeText(
                    this,
                    "Girdiğiniz şifreler birbiriyle aynı olmalıdır!",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // The fields are read again with !! instead of reusing the locals, but the values
                // passed are the same trimmed strings.
                mailgonder(
                    et_sifredegistir_username!!.text.toString().trim(),
                    et_sifredegistir_password!!.text.toString().trim(),
                    et_sifredegistir_passwordcheck!!.text.toString().trim()
                )
            }

        }
        // Reacts to IME search or done, or to an Enter key-down. Shift+Enter returns false, so the
        // default handling applies. Unlike the click handler, this path only warns about a
        // mismatch and never sends a request.
        btn_sifredegistir_eposta?.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                event != null &&
                (event.action == KeyEvent.ACTION_DOWN &&
                        event.keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                if (event == null || !event.isShiftPressed) {
                    // This compares untrimmed text, so "abc " and "abc" count as different here,
                    // although the click handler treats them as equal.
                    if (et_sifredegistir_password!!.text.toString() != et_sifredegistir_passwordcheck!!.text.toString()) {
                        Toast.makeText(
                            this,
                            "Girdiğiniz şifreler birbiriyle aynı olmalıdır!",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // Returning true consumes the action whether or not the passwords matched.
                    return@setOnEditorActionListener true
                }
            }
            false
        }
        // Applies the same rule as the button's editor listener, attached to the confirmation
        // field.
        et_sifredegistir_passwordcheck?.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                event != null &&
                event.action == KeyEvent.ACTION_DOWN &&
                event.keyCode == KeyEvent.KEYCODE_ENTER
            ) {
                if (event == null || !event.isShiftPressed) {
                    if (et_sifredegistir_password!!.text.toString() != et_sifredegistir_passwordcheck!!.text.toString()) {
                        Toast.makeText(
                            this,
                            "Girdiğiniz şifreler birbiriyle aynı olmalıdır!",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        btn_sifredegistir_geri?.setOnClickListener { finish() }
    }

    // The callback receives the server reply as a nullable string, and null is treated as a failed
    // request.
    fun mailgonder(tcno: String, sifre: String, sifreTekrar: String) {
        ApiRequests.sifreDegistir(tcno, sifre, sifreTekrar) {
            if (it == null) {
                AppUtils.showDialog(
                    this@SifreDegistirActivity,
                    "Hata",
                    "Şifre değiştirilirken beklenmedik bir hata oluştu!"
                )
            } else {
                // A response containing an e-mail address means the code was sent by mail
                if (it.contains("@")) {
                    // Type 0 selects the e-mail wording; any other reply is the phone the code went to.
                    onayKodGir(tcno, sifre, sifreTekrar, 0)
                } else onayKodGir(tcno, sifre, sifreTekrar, 1)
            }
        }
    }

    // A type of 0 gives the e-mail title, and any other value gives the phone title.
    fun onayKodGir(tcno: String, sifre: String, sifreTekrar: String, type: Int) {
        val title =
            if (type == 0) "E-posta adresinize gelen kodu girin" else "Telefonunuza gelen kodu girin"
        MaterialDialog(this).show {
            title(text = title)
            // The code is capped at 14 characters, and allowEmpty=false keeps the confirm button
            // disabled while the field is empty. The callback reads the code from the dialog's
            // input field when Onayla is pressed.
            input(maxLength = 14, allowEmpty = false) { _, _ ->
                ApiRequests.sifreDegistirOnayKod(
                    tcno, sifre, sifreTekrar, getInputField().text.toString()
                ) {
                    // Only the exact string "true" counts as success. Any other reply, including
                    // null, is silently ignored and the user sees nothing.
                    if (it == "true") {
                        AppUtils.showDialog(
                            context,
                            "Başarılı",
                            "Şifreniz başarıyla değiştirilmiştir, Giriş ekranına yönlendirileceksiniz", false, "Tamam"
                        ) {
                            // The session is cleared before LoginActivity starts and this screen
                            // finishes, so the user has to sign in again.
                            BaseApplication.sessionManager.logoutUser()
                            startActivity(Intent(this@SifreDegistirActivity, LoginActivity::class.java))
                            finish()
                        }
                    }
                }
            }
            positiveButton(text = "Onayla")
            negativeButton(text = "Vazgeç")
        }
    }

    companion object {
        /**
         * Starts this screen from any context without passing extras.
         */
        fun startActivity(context: Context) {
            val i = Intent(context, SifreDegistirActivity::class.java)
            context.startActivity(i)
        }
    }
}
