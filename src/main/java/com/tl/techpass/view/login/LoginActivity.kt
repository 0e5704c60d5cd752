/*
 * Login screen that signs a user in through ApiRequests.loginTechpass, stores the result in the
 * shared BaseApplication.sessionManager, and then either opens MainActivity or hands a deep-link
 * key to yonlendir. checkAnahtarFromDeepLink is the common gate: it runs on create against any
 * stored session, again after a successful login, and on each new intent. It reports success only
 * for an ACTION_VIEW link carrying U_ANAHTAR and a TCKIMLIKNO equal to the stored user's. On
 * success, yonlendir calls loginUygulama and opens the returned callback URL outside this app.
 */
package com.tl.techpass.view.login

import android.content.Intent
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle

import com.quavatra.techlib.utils.AppUtils
import com.tl.techpass.base.BaseApplication
import com.tl.techpass.services.api.ApiRequests
import com.tl.techpass.view.MainActivity
import com.tl.techpass.view.base.BaseActivity

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {
    // Tag passed to every AppUtils log call in this activity.
    private val TAG = "TP_LoginActivity"

    override fun getLayoutId(): Int {
        return com.tl.techpass.R.layout.activity_login
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppUtils.writeLog(TAG, "->onCreate()")

        // With a stored session that has OTURUM, the user skips the form: a matching deep link
        // goes to yonlendir, and anything else opens MainActivity. Without a session the form
        // stays on screen.
        checkAnahtarFromDeepLink(intent) { success, u_anahtar ->
            if (!success) {
                if (BaseApplication.sessionManager.currentUser?.OTURUM != null)
                    openMainActivity()
            } else if (BaseApplication.sessionManager.currentUser?.OTURUM != null && u_anahtar != null) {
                yonlendir(u_anahtar, BaseApplication.sessionManager.currentUser!!.OTURUM)
            }
        }

        btn_login?.also {
            it.setOnClickListener {
                val kullaniciAdi =
                    et_login_username?.text?.toString()?.trim()
                val sifre = et_login_password?.text?.toString()?.trim()
                // Both values are trimmed first, so input made only of spaces counts as empty and
                // shows the dialog.
                if (kullaniciAdi.isNullOrEmpty() || sifre.isNullOrEmpty()) {
                    AppUtils.showDialog(
                        this@LoginActivity, "Uyarı",
                        "Kullanıcı adı veya şifre boş olamaz!", false,
                        "Tamam"
                    )
                    return@setOnClickListener
                }

                ApiRequests.loginTechpass(
                    tcNo = kullaniciAdi,
                    pass = sifre,
                    context = this
                ) { user ->

                    if (user == null) {
                        // A null user clears whatever session was stored, and no message is shown
                        // here.
                        BaseApplication.sessionManager.logoutUser()
                        return@loginTechpass
                    }
                    // The user must be stored before the check below, because
                    // checkAnahtarFromDeepLink compares TCKIMLIKNO against
                    // sessionManager.currentUser.
                    BaseApplication.sessionManager.updateUser(user)
                    checkAnahtarFromDeepLink(intent) { success, u_anahtar ->
                        if (!success) {
                            if (BaseApplication.sessionManager.currentUser?.OTURUM != null)
                                openMainActivity()
                        } else if (BaseApplication.sessionManager.currentUser?.OTURUM != null && u_anahtar != null) {
                            yonlendir(u_anahtar, BaseApplication.sessionManager.currentUser!!.OTURUM)
                        }
                    }
                }
            }
        }

        tv_login_forgotpassword?.also {
            it.setOnClickListener { v ->
                SifreDegistirActivity.startActivity(this)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity's intent lets later reads of intent, such as the login button's
        // check and openMainActivity's notification bundle, see the new link.
        setIntent(intent)
        checkAnahtarFromDeepLink(intent) { success, u_anahtar ->
            if (success && u_anahtar != null) yonlendir(u_anahtar, BaseApplication.sessionManager.currentUser!!.OTURUM)
        }
    }

    // Reports (true, key) only when the deep link's TCKIMLIKNO matches the signed-in user.
    fun checkAnahtarFromDeepLink(
        intent: Intent,
        responseListener: ((Boolean, String?) -> Unit)? = null
    ) {
        val intentData = intent.dataString
        if (intent.action == Intent.ACTION_VIEW && intentData != null) {
            // The plain substring test skips URL parsing for links that cannot hold the key.
            if (intentData.contains("U_ANAHTAR")) {
                try {
                    val sanitizer = UrlQuerySanitizer()
                    // Without this, getValue would not return the parameters read below.
                    sanitizer.allowUnregisteredParamaters = true
                    sanitizer.parseUrl(intent.dataString)
                    val tcKimlikNo = sanitizer.getValue("TCKIMLIKNO")
                    if (tcKimlikNo != null) {
                        // The username field is filled from the link even when no stored user
                        // matches, so a login can follow.
                        et_login_username?.setText(tcKimlikNo)
                        val u_anahtar = sanitizer.getValue("U_ANAHTAR")
                            ?.removePrefix("&")
                        if (tcKimlikNo.isNotEmpty() && !u_anahtar.isNullOrEmpty()) {
                            // Example: a link with TCKIMLIKNO=123 and U_ANAHTAR=k and a stored
                            // user 123 reports (true, "k"). With stored user 456, or no user, it
                            // falls through to (false, null).
                            if (BaseApplication.sessionManager.currentUser != null && BaseApplication.sessionManager.currentUser?.TCKIMLIKNO == tcKimlikNo) {
                                responseListener?.invoke(true, u_anahtar)
                                return
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // A parse error is logged and then reported as (false, null) below.
                    AppUtils.writeEx(TAG, "checkAnahtarFromDeepLink() ex:", ex)
                }
            }
        }
        responseListener?.invoke(false, null)

    }

    private fun yonlendir(u_anahtar: String, oturum: String) {
        AppUtils.writeLog(TAG, "->yonlendir()")
        // A null response does nothing, which leaves the user on this screen.
        ApiRequests.loginUygulama(u_anahtar, oturum, this@LoginActivity) { response ->
            response?.let { resp ->
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    data = Uri.parse("${resp.uygulama.CALLBACKURL}?OTURUM=${resp.OTURUM}")
                })
            }

        }
    }


    fun openMainActivity() {
        AppUtils.writeLog(TAG, "->openMainActivity() currUser: ${BaseApplication.sessionManager.currentUser}")
        val notificationBundle = intent.getBundleExtra("notification")
        // The notification bundle is forwarded only when it holds a "message" string. In both
        // branches this activity finishes, so Back does not return to login.
        if (notificationBundle == null || notificationBundle.getString("message") == null) {
            AppUtils.writeLog(TAG, "openMainActivity() intent null or Menu empty")
            val mainActIntent = Intent(this, MainActivity::class.java)
            startActivity(mainActIntent)
            finish()
            return
        }
        AppUtils.writeLog(TAG, "openMainActivity() ->start MainActivity with notification bundle")
        val mainActIntent =
            Intent(this, MainActivity::class.java).putExtra("notification", notificationBundle)
        startActivity(mainActIntent)
        finish()

    }
}
