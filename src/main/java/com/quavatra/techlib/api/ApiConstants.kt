/*
 * Fixed addresses for the TechPass user check and login deep link.
 */
package com.quavatra.techlib.api

object ApiConstants {
    const val URI_TECHPASS_KULLANICI_MI = "https://portal.example/Api/Login/TechPassKullaniciMi"
    const val URI_LOGIN_TECHPASS = "https://sso.example/"
}
