/*
 * Holds one Gson-decoded record, with each property taken from the JSON key named in its
 * SerializedName annotation.
 */
package com.tl.techpass.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * The four Any properties take whatever JSON type arrives, such as a String or a Double.
 */
data class Uygulama(
    @SerializedName("AD") val AD: Any,
    @SerializedName("CALLBACK_URL") val CALLBACKURL: String,
    @SerializedName("ID_UYGULAMA") val IDUYGULAMA: Int,
    @SerializedName("ID_UYGULAMATUR") val IDUYGULAMATUR: Int,
    @SerializedName("ISMOBILE") val ISMOBILE: Boolean,
    @SerializedName("RESIM") val RESIM: Any,
    @SerializedName("U_ANAHTAR") val UANAHTAR: Any,
    @SerializedName("UYGULAMATUR") val UYGULAMATUR: Any
)
