/*
 * Gives callers one entry point for network work: each request method hands its arguments straight
 * to RequestMgr, which answers through the given listener or callbacks. Beyond that delegation, it
 * builds and opens the TechPass login link, reads a session value back from an incoming view
 * intent, and turns an asynchronous connectivity check into a message string for the caller.
 */
package com.quavatra.techlib.api

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.quavatra.techlib.utils.AppUtils
import java.io.File

object APIService {

    private const val TAG = "TL_APIService"

    fun makeParamCall(uri: String, paramsMap: HashMap<String, Any>, responseListener: (JsonObject) -> Unit) {
        RequestMgr.makeParamCall(uri, paramsMap, responseListener)
    }

    fun makeParamCallArrayResp(uri: String, paramsMap: HashMap<String, Any>, responseListener: (JsonArray) -> Unit) {
        RequestMgr.makeArrayCall(uri, paramsMap, responseListener)
    }

    fun makeParamCallGET(uri: String, paramsMap: HashMap<String, Any>, responseListener: (JsonObject) -> Unit) {
        RequestMgr.makeParamCallGET(uri, paramsMap, responseListener)
    }

    fun makeParamCallStringResp(uri: String, paramsMap: HashMap<String, Any>?, responseListener: (String) -> Unit) {
        RequestMgr.makeParamCallStringResp(uri, paramsMap, responseListener)
    }

    fun makeJsonCall(uri: String, paramsJson: JsonObject, responseListener: (JsonObject) -> Unit) {
        RequestMgr.makeJsonCall(uri, paramsJson, responseListener)
    }

    fun uploadFile(
        uri: String,
        file: File,
        uploadCallbacks: UploadCallbacks,
        responseListener: (Boolean, String) -> Unit
    ) {
        RequestMgr.uploadFile(uri, file, uploadCallbacks, responseListener)
    }

    fun downloadFile(uri: String, downloadCallbacks: DownloadCallbacks) {
        RequestMgr.downloadFile(uri, downloadCallbacks)
    }

    fun techPassKullaniciMi(tcNo: String, responseListener: (Boolean, String) -> Unit) {
        RequestMgr.techPassKullaniciMi(tcNo, responseListener)
    }

    fun deepLinkToTechpass(
        uAnahtar: String,
        tcNo: String,
        context: Context
    ) {
        // Appends U_ANAHTAR and then TCKIMLIKNO to the fixed base address as a query string,
        // inserting both values exactly as passed.
        val uri = ApiConstants.URI_LOGIN_TECHPASS + "?U_ANAHTAR=" + uAnahtar + "&TCKIMLIKNO=" + tcNo
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    fun checkOturumFromDeepLink(intent: Intent, responseListener: (Boolean, String) -> Unit) {
        val action: String? = intent.action
        // Only ACTION_VIEW intents are read; any other action, or a view intent without data, ends
        // in the same false result with an empty string.
        val data: String? = if (Intent.ACTION_VIEW == action) intent.dataString else null
        try {
            if (!data.isNullOrEmpty()) {
                // session token follows "OTURUM=" up to the end of the link
                val keyIndex = data.indexOf("OTURUM=", 0, false)
                if (keyIndex >= 0) {
                    val otp = data.substring(keyIndex + 7)
                    responseListener (true, otp)
                } else {
                    responseListener (false, "")
                }
            } else {
                responseListener (false, "")
            }
        } catch (e: Exception) {
            // Any exception here is logged and turned into a plain failure, so the listener still
            // hears false with an empty string rather than a crash.
            AppUtils.writeEx(TAG, "checkOturumFromDeepLink() ex:", e)
            responseListener (false, "")
        }
    }

    fun checkInternetConnection(ifThere: String, responseListener: (String) -> Unit) {
        // The answer arrives later on the main thread; the listener gets ifThere unchanged when
        // the check succeeds, otherwise a fixed warning text, so callers can only tell the cases
        // apart if ifThere differs from that text.
        InternetChecker.isConnected {
            responseListener(
                if (it) ifThere
                else "İnternet Bağlantınızı Kontrol Ediniz!")
        }
    }
}
