/*
 * Holds one JSON object as Gson reads it, binding each upper-case key to a constructor property
 * and reading the nested Uygulama key into its own object.
 */
package com.tl.techpass.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * The SerializedName annotations keep each JSON key exact even where the property name drops the
 * underscore, so EMAIL_ONAY fills EMAILONAY; the four Any properties accept whatever JSON value
 * arrives, such as a string, number or nested map.
 */
data class UygulamaYonlendir(
    @SerializedName("AD")
    val AD: String,
    @SerializedName("AKTIF")
    val AKTIF: Boolean,
    @SerializedName("EMAIL")
    val EMAIL: String,
    @SerializedName("EMAIL_ONAY")
    val EMAILONAY: Boolean,
    @SerializedName("ID_KULLANICI")
    val IDKULLANICI: Int,
    @SerializedName("K_ANAHTAR")
    val KANAHTAR: Any,
    @SerializedName("KULLANICIAD")
    val KULLANICIAD: Any,
    @SerializedName("KYE_SAAT")
    val KYESAAT: Any,
    @SerializedName("KYE_TARIH")
    val KYETARIH: Any,
    @SerializedName("MAX_PAGE")
    val MAXPAGE: Int,
    @SerializedName("OTURUM")
    val OTURUM: String,
    @SerializedName("OTURUMDURUM")
    val OTURUMDURUM: Boolean,
    @SerializedName("SECILI")
    val SECILI: Boolean,
    @SerializedName("SOYAD")
    val SOYAD: String,
    @SerializedName("TCKIMLIKNO")
    val TCKIMLIKNO: String,
    @SerializedName("TELEFON")
    val TELEFON: String,
    @SerializedName("TELEFON_ONAY")
    val TELEFONONAY: Boolean,
    @SerializedName("Uygulama")
    val uygulama: Uygulama
)
