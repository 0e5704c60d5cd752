/*
 * Wraps the single AVATAR string that Gson maps from JSON.
 */
package com.tl.techpass.base.session

import com.google.gson.annotations.SerializedName

data class UserAvatar(@SerializedName("AVATAR") val avatar: String)
