package com.tl.techpass.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Any fields keep Gson's raw parse, so a JSON number arrives as Double; callers must check types
 * before casting.
 */
data class Uygulama(
    @SerializedName("AD") val AD: Any,
    @SerializedName("CALLBACK_URL") val CALLBACKURL: String,
    @SerializedName("ID_UYGULAMA") val iDUYGULAMA: Int,
    @SerializedName("ID_UYGULAMATUR") val iDUYGULAMATUR: Int,
    @SerializedName("ISMOBILE") val iSMOBILE: Boolean,
    @SerializedName("RESIM") val RESIM: Any,
    @SerializedName("U_ANAHTAR") val UANAHTAR: Any,
    @SerializedName("UYGULAMATUR") val uYGULAMATUR: Any
)
