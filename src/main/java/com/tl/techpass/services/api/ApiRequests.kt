/*
 * Wraps the portal's HTTP endpoints as callback-style calls for login, sessions, notifications,
 * profile settings and avatar upload. The caller's identity is read from
 * sessionManager.currentUser, and getStandartParams turns it into the ID_KULLANICI and OTURUM pair
 * that most requests send. Requests that need a typed result go through makeParamRequest. That
 * helper shows an optional progress dialog and hides it when the reply arrives. A null reply, or
 * one carrying a HATA field, is reported through showError and handed on as null. Otherwise the
 * JsonObject is passed to parseResponse, which maps it with Gson onto the requested model class.
 * Calls that return a plain string hand the server's text to the caller unchanged, with no error
 * check.
 */
package com.tl.techpass.services.api

import android.app.ProgressDialog
import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.quavatra.techlib.api.APIService.makeJsonCall
import com.quavatra.techlib.api.APIService.makeParamCall
import com.quavatra.techlib.api.APIService.makeParamCallArrayResp
import com.quavatra.techlib.api.APIService.makeParamCallGET
import com.quavatra.techlib.api.APIService.makeParamCallStringResp
import com.quavatra.techlib.api.APIService.uploadFile
import com.quavatra.techlib.api.InternetChecker
import com.quavatra.techlib.api.UploadCallbacks
import com.quavatra.techlib.utils.AppUtils
import com.quavatra.techlib.utils.AppUtils.writeEx
import com.quavatra.techlib.utils.AppUtils.writeLog
import com.tl.techpass.base.BaseApplication.Companion.sessionManager
import com.tl.techpass.base.session.User
import com.tl.techpass.base.session.UserAvatar
import com.tl.techpass.data.remote.model.Bildirim
import com.tl.techpass.data.remote.model.BrowserInfo
import com.tl.techpass.data.remote.model.Uygulama
import com.tl.techpass.data.remote.model.UygulamaYonlendir
import java.io.File
import org.json.JSONObject

/**
 * Holds no state apart from TAG, so any caller can use these functions in any order once a user
 * session exists.
 */
object ApiRequests {
    private const val TAG = "TP_ApiRequests"

    /**
     * Sends OTURUM_ACIK as true along with the credentials. The listener gets null if the server
     * reports an error or the reply cannot be mapped onto User.
     */
    fun loginTechpass(tcNo: String, pass: String, context: Context?, responseListener: (User?) -> Unit) {
        writeLog(TAG, "->loginTechpass()")
        makeParamRequest("https://portal.example/PortalApi/Login/loginTechPass",
                hashMapOf("TCKIMLIKNO" to tcNo, "SIFRE" to pass, "OTURUM_ACIK" to true),
                "Giriş yapılıyor, lütfen bekleyin", "Giriş işlemi sırasında beklenmedik bir hata oluştu!", context) { json ->
            responseListener.invoke(parseResponse(json, null, User::class.java, context, "Giriş işlemi sırasında beklenmedik bir hata oluştu!") as? User)
        }
    }

    fun loginUygulama(u_anahtar: String, oturum: String?, context: Context?, responseListener: (UygulamaYonlendir?) -> Unit) {
        writeLog(TAG, "->loginUygulama()")
        // If there is no current user, the ID entry becomes the text "null", because toString is
        // called on a nullable value.
        val params = hashMapOf<String, Any>(
                "U_ANAHTAR" to u_anahtar,
            "ID_KULLANICI" to sessionManager.currentUser?.IDKULLANICI.toString()
        )
        // An explicit oturum argument takes precedence. Otherwise the session's OTURUM is used,
        // and the !! throws a NullPointerException if there is no user or no OTURUM.
        if (oturum != null) {
            params["OTURUM"] = oturum
        } else {
            params["OTURUM"] = sessionManager.currentUser?.OTURUM!!
        }

        makeParamRequest("https://portal.example/PortalApi/Login/loginUygulama", params,
                "Yönlendiriliyor, lütfen bekleyin", "Yönlendirme işlemi sırasında bir hata oluştu", context) { json ->
            responseListener.invoke(parseResponse(json, null, UygulamaYonlendir::class.java, context, "Yönlendirme işlemi sırasında bir hata oluştu") as? UygulamaYonlendir)
        }
    }

    /**
     * The raw server string goes to the listener without being checked for HATA, so the caller
     * must interpret it.
     */
    fun tumOturumKapat(responseListener: (String) -> Unit) {
        writeLog(TAG, "->tumOturumKapat()")
        makeParamCallStringResp("https://portal.example/PortalApi/Ayarlar/TumOturumKapat", getStandartParams()) {
            responseListener.invoke(it)
        }
    }

    fun oturumKapat(responseListener: (String) -> Unit) {
        writeLog(TAG, "->oturumKapat()")
        makeParamCallStringResp("https://portal.example/PortalApi/Login/OturumKapat", getStandartParams()) {
            responseListener.invoke(it)
        }
    }

    fun uygulamaWebMobil(context: Context?, responseListener: (Array<Uygulama>?) -> Unit) {
        writeLog(TAG, "->uygulamaWebMobil()")
        // This endpoint replies with a JSON array, so the helper for array replies is used instead
        // of makeParamRequest.
        makeParamCallArrayResp("https://portal.example/PortalApi/MainPage/UygulamaWebMobil", getStandartParams()) {
            try {
                // The array is serialised back to text and then parsed by Gson into Uygulama
                // objects.
                responseListener.invoke(Gson().fromJson(it.toString(), Array<Uygulama>::class.java))
            } catch (ex: Exception) {
                showError(context, "Uygulamalar listelenirken hata oluştu!", true)
                writeEx(TAG, "getJsonArray() ex2:", ex)
                responseListener.invoke(null)
            }
        }
    }

    fun acikOturumListe(responseListener: (Array<BrowserInfo>?) -> Unit) {
        writeLog(TAG, "->acikOturumListe()")
        // No context is passed, so showError shows no dialog here and failures are only logged
        // before the listener receives null.
        makeParamRequest("https://portal.example/PortalApi/Ayarlar/AcikOturumListe", getStandartParams(), null, "Oturumlar listelenirken beklenmedik bir hata oluştu!", null) { json ->
            val response = parseResponse(json, "BrowserInfo", Array<BrowserInfo>::class.java, null, "Oturumlar listelenirken beklenmedik bir hata oluştu!")
            // The -1 from parseResponse means the BrowserInfo list exists but is empty. It becomes
            // an empty array, so callers can tell "no sessions" apart from a failure, which
            // arrives as null.
            if (response == -1) {
                responseListener.invoke(arrayOf<BrowserInfo>())
            } else {
                // The cast does not check the element type at runtime. A null response stays null.
                responseListener.invoke(response as? Array<BrowserInfo>)
            }
        }
    }

    fun bildirimListe(responseListener: (Array<Bildirim>?) -> Unit) {
        writeLog(TAG, "->bildirimListe()")
        // Works like acikOturumListe, except that it reads the Bildirim list.
        makeParamRequest("https://portal.example/PortalApi/Bildirim/BildirimListe", getStandartParams(), null, "Bildirimler listelenirken beklenmedik bir hata oluştu!", null) { json ->
            val response = parseResponse(json, "Bildirim", Array<Bildirim>::class.java, null, "Bildirimler listelenirken beklenmedik bir hata oluştu!")
            if (response == -1) {
                responseListener.invoke(arrayOf<Bildirim>())
            } else {
                responseListener.invoke(response as? Array<Bildirim>)
            }
        }
    }

    fun kullaniciBilgiGetir(responseListener: (User?) -> Unit) {
        writeLog(TAG, "->kullaniciBilgiGetir()")
        // With no error text and no context, a HATA reply is dropped silently and only null
        // reaches the listener.
        makeParamRequest("https://portal.example/PortalApi/Ayarlar/KullaniciBilgiGetir", getStandartParams(), null, null, null) { json ->
            responseListener.invoke(parseResponse(json, null, User::class.java, null, null) as? User)
        }
    }

    fun avatarGetir(responseListener: (UserAvatar?) -> Unit) {
        writeLog(TAG, "->avatarGetir()")
        makeParamRequest("https://portal.example/PortalApi/Ayarlar/AvatarGetir", getStandartParams(), null, null, null) { json ->
            responseListener.invoke(parseResponse(json, null, UserAvatar::class.java, null, null) as? UserAvatar)
        }
    }

    fun acikOturumKapat(id_uygulama: String, ua: String, responseListener: (String) -> Unit) {
        writeLog(TAG, "->acikOturumKapat()")
        // A fresh map from getStandartParams is extended with the application id and user agent
        // that identify the session to close.
        val params = getStandartParams()
        params["ID_UYGULAMA"] = id_uygulama
        params["UA"] = ua
        makeParamCallStringResp("https://portal.example/PortalApi/Ayarlar/AcikOturumKapat", params) {
            responseListener.invoke(it)
        }
    }

    fun kullaniciAdDegistir(kAd: String, responseListener: (String) -> Unit) {
        writeLog(TAG, "->kullaniciAdDegistir()")
        val params = getStandartParams()
        params["KULLANICIAD"] = kAd
        makeParamCallStringResp("https://portal.example/PortalApi/Ayarlar/KullaniciAdDegistir", params) {
            responseListener.invoke(it)
        }
    }

    fun sifreDegistir(tcNo: String, sifre: String, sifreTekrar: String, responseListener: (String) -> Unit) {
        writeLog(TAG, "->sifreDegistir()")
        // Identifies the user by TC number instead of the session pair, so it can run before a
        // session exists.
        val params = hashMapOf<String, Any>("TCKIMLIKNO" to tcNo, "SIFRE" to sifre, "SIFRE_TEKRAR" to sifreTekrar)
        makeParamCallStringResp("https://portal.example/PortalApi/Uygulama/SifreDegistir", params) {
            responseListener.invoke(it)
        }
    }

    fun sifreDegistirOnayKod(tcNo: String, sifre: String, sifreTekrar: String, onayKod: String, responseListener: (String) -> Unit) {
        writeLog(TAG, "->sifreDegistirOnayKod()")
        // Repeats the password-change fields and adds the confirmation code that is sent back to
        // the server.
        val params = hashMapOf<String, Any>("TCKIMLIKNO" to tcNo, "SIFRE" to sifre, "SIFRE_TEKRAR" to sifreTekrar, "SIFRE_ONAYKOD" to onayKod)
        makeParamCallStringResp("https://portal.example/PortalApi/Uygulama/SifreDegistirOnayKod", params) {
            responseListener.invoke(it)
        }
    }

    fun tumOturumKapatSifreDegistir(isChecked: String, responseListener: (String) -> Unit) {
        writeLog(TAG, "->tumOturumKapatSifreDegistir()")
        val params = getStandartParams()
        // The flag travels as the string the caller passes in and is not converted to a boolean.
        params["OTURUMKAPATSIFREDEGISTIR"] = isChecked
        makeParamCallStringResp("https://portal.example/PortalApi/Ayarlar/TumOturumKapatSifreDegistir", params) {
            responseListener.invoke(it)
        }
    }

    fun avatarUpload(file: File, uploadCallbacks: UploadCallbacks, responseListener: (Boolean, String) -> Unit) {
        writeLog(TAG, "->avatarUpload()")
        // The session values go into the query string. With no current user, both render as the
        // text "null".
        val url = "https://portal.example/FileUpload.ashx?TUR=Avatar&ID_KULLANICI=${sessionManager.currentUser?.IDKULLANICI}&OTURUM=${sessionManager.currentUser?.OTURUM}"
        // The listener is passed straight to uploadFile, so its (Boolean, String) result comes
        // from that library call.
        uploadFile(url,
                file,
                uploadCallbacks,
                responseListener)
    }

    /**
     * Shows a dialog only when progress text is given, and hides it first thing in the callback,
     * before any error dialog or listener call. A fixed error text takes precedence over the
     * server's message. For example, with error null and the reply {"HATA":"X"}, the user sees "X"
     * and the listener gets null.
     */
    private fun makeParamRequest(uri: String, params: HashMap<String, Any>, progress: String?, error: String?, context: Context?, responseListener: (JsonObject?) -> Unit) {
        var pd: ProgressDialog? = null
        if (progress != null) {
            pd = AppUtils.infiniteLoadingCircle(context, progress)
            pd?.show()
        }
        makeParamCall(uri, params) { json ->
            AppUtils.hideLoadingCircle(pd)
            if (checkError(json)) {
                if (error != null) {
                    showError(context, error, true)
                } else {
                    showError(context, getError(json), true)
                }
                responseListener.invoke(null)
            } else {
                responseListener.invoke(json)
            }
        }
    }

    /**
     * Same flow as makeParamRequest, but sent through makeParamCallGET.
     */
    private fun makeParamRequestGET(uri: String, params: HashMap<String, Any>, progress: String?, error: String?, context: Context?, responseListener: (JsonObject?) -> Unit) {
        var pd: ProgressDialog? = null
        if (progress != null) {
            pd = AppUtils.infiniteLoadingCircle(context, progress)
            pd?.show()
        }
        makeParamCallGET(uri, params) { json ->
            AppUtils.hideLoadingCircle(pd)
            if (checkError(json)) {
                if (error != null) {
                    showError(context, error, true)
                } else {
                    showError(context, getError(json), true)
                }
                responseListener.invoke(null)
            } else {
                responseListener.invoke(json)
            }
        }
    }

    /**
     * Same flow as makeParamRequest, but the parameters are sent as a JSON object through
     * makeJsonCall.
     */
    private fun makeJsonRequest(uri: String, params: JsonObject, progress: String?, error: String?, context: Context?, responseListener: (JsonObject?) -> Unit) {
        var pd: ProgressDialog? = null
        if (progress != null) {
            pd = AppUtils.infiniteLoadingCircle(context, progress)
            pd?.show()
        }
        makeJsonCall(uri, params) { json ->
            AppUtils.hideLoadingCircle(pd)
            if (checkError(json)) {
                if (error != null) {
                    showError(context, error, true)
                } else {
                    showError(context, getError(json), true)
                }
                responseListener.invoke(null)
            } else {
                responseListener.invoke(json)
            }
        }
    }

    private fun getStandartParams(): HashMap<String, Any> {
        // Builds a new map on each call, so callers can add keys without touching other requests.
        // The !! throws if there is no user or no OTURUM.
        return hashMapOf("ID_KULLANICI" to sessionManager.currentUser?.IDKULLANICI.toString(), "OTURUM" to sessionManager.currentUser?.OTURUM!!)
    }

    // Returns -1 when the named list is present but empty
    fun parseResponse(json: JsonObject?, listName: String?, typeOfC: Class<*>, context: Context?, msg: String?): Any? {
        // A null reply maps to null without logging.
        if (json == null) {
            return null
        }
        // With a listName, only that named array is deserialised. For example, {"Bildirim":[…]}
        // with listName "Bildirim" sends just the array text to Gson. Without a listName, the
        // whole object is used.
        val arrayElement: String? = if (listName == null) {
            null
        } else {
            var element: JsonArray? = null
            try {
                // If the member is not an array, this throws. The error is shown, element stays
                // null, and its text becomes "null".
                element = json.getAsJsonArray(listName)
            } catch (ex: Exception) {
                writeEx(TAG, "getJsonArray() ex: ", ex)
                showError(context, msg, true)
            }
            // The check compares the serialised text, so only an array with no elements returns
            // the sentinel.
            if (element.toString() == "[]") {
                return -1
            }
            element.toString()
        }
        var response: Any? = null
        try {
            // Falls back to the whole reply when no list was selected.
            response = Gson().fromJson(arrayElement ?: json.toString(), typeOfC)
        } catch (ex: Exception) {
            // A mapping failure shows msg, if a context is present, and returns null.
            showError(context, msg, true)
            writeEx(TAG, "getJsonArray() ex2:", ex)
        }
        return response
    }

    fun checkError(json: JsonObject?): Boolean {
        // A missing reply counts as an error, just like a reply that carries HATA text.
        return if (json == null) {
            true
        } else {
            getError(json) != null
        }
    }

    fun getError(json: JsonObject?): String? {
        if (json == null) {
            return null
        }
        try {
            // Parses the reply again with org.json, whose optString returns "" for an absent key
            // and "null" for a JSON null. Both mean no error. For example, {"HATA":"Y"} yields
            // "Y", while {"HATA":null} yields null.
            val err = JSONObject(json.toString()).optString("HATA")
            return if (err != "" && err != "null") {
                err
            } else {
                null
            }
        } catch (e: Exception) {

        }
        // Also reached when the reply text cannot be parsed, so parse problems are never treated
        // as server errors.
        return null
    }

    /**
     * Does nothing without a context. When checkOnline is set, the connectivity result decides
     * whether the user sees msg or the connection warning instead.
     */
    fun showError(context: Context?, msg: String?, checkOnline: Boolean = false) {
        if (context != null) {
            if (checkOnline) {
                InternetChecker.isConnected { isConnected ->
                    if (isConnected) {
                        AppUtils.showDialog(context, "Uyarı", msg)
                    } else {
                        AppUtils.showDialog(context, "Uyarı", "İnternet Bağlantınızı Kontrol Ediniz!")
                    }
                }
            } else
                AppUtils.showDialog(context, "Uyarı", msg)
        }
    }
}
