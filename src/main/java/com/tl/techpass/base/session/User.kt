package com.tl.techpass.base.session

import com.google.gson.annotations.SerializedName
import com.tl.techpass.data.remote.model.Uygulama

/**
 * Gson fills this from the server's JSON keys and skips the constructor, so a missing key can
 * leave a non-null property null. Any-typed fields hold Gson's raw values, with numbers as Double
 * and objects as maps.
 */
data class User(
    @SerializedName("AD")           val aD: String,
    @SerializedName("AKTIF")        val aKTIF: Boolean,
    @SerializedName("EMAIL")        val eMAIL: String,
    @SerializedName("EMAIL_ONAY")   val eMAILONAY: Boolean,
    @SerializedName("ID_KULLANICI") val IDKULLANICI: Int,
    @SerializedName("K_ANAHTAR")    val kANAHTAR: Any,
    @SerializedName("KULLANICIAD")  var KULLANICIAD: Any,
    @SerializedName("KYE_SAAT")     val kYESAAT: Any,
    @SerializedName("KYE_TARIH")    val kYETARIH: Any,
    @SerializedName("MAX_PAGE")     val mAXPAGE: Int,
    @SerializedName("OTURUM")       val OTURUM: String,
    @SerializedName("OTURUMDURUM")  val oTURUMDURUM: Boolean,
    @SerializedName("SECILI")       val sECILI: Boolean,
    @SerializedName("SOYAD")        val sOYAD: String,
    @SerializedName("TCKIMLIKNO")   val TCKIMLIKNO: String,
    @SerializedName("TELEFON")      val tELEFON: Any,
    @SerializedName("TELEFON_ONAY") val tELEFONONAY: Boolean,
    @SerializedName("Uygulama")     val uygulama: Uygulama
)
