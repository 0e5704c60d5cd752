/*
 * Holds one record decoded by Gson, with each property filled from the JSON key named in its
 * SerializedName annotation rather than from its Kotlin name.
 */
package com.tl.techpass.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * TARIH is typed Any, so Gson keeps whatever JSON type arrives, such as a String or a Double.
 */
data class Bildirim(
    @SerializedName("AD") val AD: String,
    @SerializedName("SOYAD") val SOYAD: String,
    @SerializedName("TARIH") val TARIH: Any,
    @SerializedName("GUN") val GUN: String,
    @SerializedName("SAAT") val SAAT: String,
    @SerializedName("HEADER") val HEADER: String,
    @SerializedName("MESAJ") val MESAJ: String,
    @SerializedName("LINK") val LINK: String,
    @SerializedName("PROFIL_RESIM") val PROFIL_RESIM: String
)
