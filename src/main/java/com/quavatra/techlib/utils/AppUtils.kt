package com.quavatra.techlib.utils

import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.quavatra.techlib.notify.NotificationMgr

object AppUtils {
    private const val TAG = "TL_AppUtils"

    /** Techpass Uygulamasının cihazda yüklü olup olmadığını check eder. */
    fun isTechpassAppInstalled(context: Context): Boolean {
        return isPackageInstalled("com.tl.techpass", context).apply {
            Log.i(TAG, "Techpass Application has installed? $this")
        }
    }

    /** Bir paketin (application package, örn.: "com.tl.techpass") cihazınıza yüklü olup olmadığını check eder. */
    fun isPackageInstalled(packagename: String, context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** Sonsuza kadar dönen daire şeklinde bir yükleniyor işareti oluşturur ve bunu ProgressDialog olarak döndürür. */
    fun infiniteLoadingCircle(context: Context?, message: String, cancelable: Boolean = false): ProgressDialog? {
        if (context == null) return null
        // Returned without being shown; the caller must call show().
        return ProgressDialog(context).apply {
            setMessage(message)
            setCancelable(cancelable)
        }
    }

    /** Yükleniyor işaretini kapatır. */
    fun hideLoadingCircle(p: ProgressDialog?) {
        // Errors from closing are ignored, so this can be called on a null or already closed
        // dialog.
        try {
            p?.dismiss()
            p?.cancel()
        } catch (e: Exception) {
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppVersion(context: Context): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    /** Bir alert mesajı gösterir ve isteğe bağlı olarak geri çağrım sağlar.
     *
     *      * @param context Her zamanki gibi; context
     *      * @param title Dialog box'un başlığı. Örn: "Lütfen internete bağlayın".
     *      * @param message Dialog box'un içeriği. Örn: "Lütfen internete bağlanın ve uygulamayı tekrar açın". Null ise dialog gösterilmez ve callBack false ile çağrılır.
     *      * @param cancelable Kullanıcı başka bir yere dokunarak dialog box'u kapatabilir mi?
     *      * @param positiveButtonText Pozitif butonun ismi. Örn: "Tekrar dene".
     *      * @param callBack Pozitif butonda true, iptal edildiğinde false ile bir kez çağrılır; isteğe bağlıdır.  */
    fun showDialog(context: Context, title: String, message: String?, cancelable: Boolean? = false, positiveButtonText: String? = null, callBack: ((Boolean) -> Unit)? = null) {
        // A null message shows nothing and calls back with false at once; the elvis turns the
        // Unit? result into Unit so it can be returned.
        message ?: return callBack?.invoke(false) ?: Unit
        // Kept in a var and cleared after each call so the callback fires at most once, whichever
        // listener runs first.
        var mCallback = callBack
        AlertDialog.Builder(context)
                .also { ad ->
                    cancelable?.let {
                        ad.setCancelable(it)
                        // The cancel button is added only when cancelable is true; null leaves the
                        // builder's default cancelability.
                        if (it) {
                            ad.setNegativeButton(android.R.string.cancel) { _, _ ->
                                mCallback?.invoke(false)
                                mCallback = null
                            }
                        }
                    }
                }
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText
                        ?: context.getString(android.R.string.ok)) { _, _ -> mCallback?.invoke(true); mCallback = null }
                .setOnCancelListener { mCallback?.invoke(false); mCallback = null }
                .create()
                .show()
    }

    fun getDeviceId(appContext: Context): String? {
        // Null is returned both when the setting is absent and when reading it throws.
        return try {
            val deviceId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            if (deviceId == null) {
                writeLog(TAG, "->getDeviceId() return: null")
                return null
            }

            writeLog(TAG, "->getDeviceId() return: $deviceId")
            deviceId
        }
        catch (e: Exception) {
            e.message?.let { Log.e(NotificationMgr.TAG, "getDeviceId() deviceId ex: $it") }
            e.printStackTrace()

            writeLog(TAG, "->getDeviceId() return: null")
            null
        }
    }

    fun writeEx(tag: String, detail: String, e: Exception?) {
        try {
            // The let block yields Unit, so the elvis logs detail alone only when e is null; an
            // exception without a message logs no detail line.
            e?.let {
                it.message?.let { msg -> Log.e(tag, "$detail $msg") }
                it.printStackTrace()
            } ?: Log.e(tag, detail)
        } catch (e1: Exception) {
            e1.printStackTrace()
        }
    }

    fun writeLog(tag: String, detail: String) {
        Log.i(tag, detail)
    }
}
