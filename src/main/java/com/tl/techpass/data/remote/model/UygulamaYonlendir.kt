package com.tl.techpass.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields from the SerializedName keys and skips Kotlin's null checks, so a
 * missing key leaves a String null. The Any fields hold whatever JSON type arrives, numbers as
 * Double.
 */
data class UygulamaYonlendir(
    @SerializedName("AD")
    val aD: String,
    @SerializedName("AKTIF")
    val aKTIF: Boolean,
    @SerializedName("EMAIL")
    val eMAIL: String,
    @SerializedName("EMAIL_ONAY")
    val eMAILONAY: Boolean,
    @SerializedName("ID_KULLANICI")
    val iDKULLANICI: Int,
    @SerializedName("K_ANAHTAR")
    val kANAHTAR: Any,
    @SerializedName("KULLANICIAD")
    val kULLANICIAD: Any,
    @SerializedName("KYE_SAAT")
    val kYESAAT: Any,
    @SerializedName("KYE_TARIH")
    val kYETARIH: Any,
    @SerializedName("MAX_PAGE")
    val mAXPAGE: Int,
    @SerializedName("OTURUM")
    val OTURUM: String,
    @SerializedName("OTURUMDURUM")
    val oTURUMDURUM: Boolean,
    @SerializedName("SECILI")
    val sECILI: Boolean,
    @SerializedName("SOYAD")
    val sOYAD: String,
    @SerializedName("TCKIMLIKNO")
    val tCKIMLIKNO: String,
    @SerializedName("TELEFON")
    val tELEFON: String,
    @SerializedName("TELEFON_ONAY")
    val tELEFONONAY: Boolean,
    @SerializedName("Uygulama")
    val uygulama: Uygulama
)
