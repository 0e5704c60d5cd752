package com.tl.techpass.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Any fields keep Gson's raw parse, so a JSON number arrives as Double; callers must check types
 * before casting.
 */
data class Uygulama(
    @SerializedName("AD") val aD: Any,
    @SerializedName("CALLBACK_URL") val cALLBACKURL: String,
    @SerializedName("ID_UYGULAMA") val iDUYGULAMA: Int,
    @SerializedName("ID_UYGULAMATUR") val iDUYGULAMATUR: Int,
    @SerializedName("ISMOBILE") val iSMOBILE: Boolean,
    @SerializedName("RESIM") val rESIM: Any,
    @SerializedName("U_ANAHTAR") val uANAHTAR: Any,
    @SerializedName("UYGULAMATUR") val uYGULAMATUR: Any
)
