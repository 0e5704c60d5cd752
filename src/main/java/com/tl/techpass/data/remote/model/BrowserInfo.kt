/*
 * Carries one Gson-decoded record of browser and device fields, with each property filled from the
 * JSON key given in its SerializedName annotation, not from the Kotlin name.
 */
package com.tl.techpass.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Underscored keys such as BROWSER_OSNAME map to property names without underscores, so only the
 * annotations link the two spellings.
 */
data class BrowserInfo(
    @SerializedName("AD") val AD: String,
    @SerializedName("BROWSER_DEVICEMODEL") val BROWSERDEVICEMODEL: String,
    @SerializedName("BROWSER_DEVICETYPE") val BROWSERDEVICETYPE: String,
    @SerializedName("BROWSER_DEVICEVENDOR") val BROWSERDEVICEVENDOR: String,
    @SerializedName("BROWSER_NAME") val BROWSERNAME: String,
    @SerializedName("BROWSER_OSNAME") val BROWSEROSNAME: String,
    @SerializedName("BROWSER_OSVERSION") val BROWSEROSVERSION: String,
    @SerializedName("BROWSER_VERSION") val BROWSERVERSION: String,
    @SerializedName("ID_UYGULAMA") val IDUYGULAMA: Int,
    @SerializedName("RESIM") val RESIM: String,
    @SerializedName("UA") val UA: String

)
