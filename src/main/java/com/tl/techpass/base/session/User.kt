/*
 * Holds the signed-in user record as Gson maps it from JSON, with keys given by @SerializedName.
 * SessionManager saves and restores it through UpCatcher.
 */
package com.tl.techpass.base.session

import com.google.gson.annotations.SerializedName
import com.tl.techpass.data.remote.model.Uygulama

/**
 * Fields typed Any accept whatever JSON value arrives, which Gson turns into a Double, String,
 * Boolean, list or map. KULLANICIAD is the only var, so it alone can change after creation.
 */
data class User(
    @SerializedName("AD")           val AD: String,
    @SerializedName("AKTIF")        val AKTIF: Boolean,
    @SerializedName("EMAIL")        val EMAIL: String,
    @SerializedName("EMAIL_ONAY")   val EMAILONAY: Boolean,
    @SerializedName("ID_KULLANICI") val IDKULLANICI: Int,
    @SerializedName("K_ANAHTAR")    val KANAHTAR: Any,
    @SerializedName("KULLANICIAD")  var KULLANICIAD: Any,
    @SerializedName("KYE_SAAT")     val KYESAAT: Any,
    @SerializedName("KYE_TARIH")    val KYETARIH: Any,
    @SerializedName("MAX_PAGE")     val MAXPAGE: Int,
    @SerializedName("OTURUM")       val OTURUM: String,
    @SerializedName("OTURUMDURUM")  val OTURUMDURUM: Boolean,
    @SerializedName("SECILI")       val SECILI: Boolean,
    @SerializedName("SOYAD")        val SOYAD: String,
    @SerializedName("TCKIMLIKNO")   val TCKIMLIKNO: String,
    @SerializedName("TELEFON")      val TELEFON: Any,
    @SerializedName("TELEFON_ONAY") val TELEFONONAY: Boolean,
    @SerializedName("Uygulama")     val uygulama: Uygulama
)
