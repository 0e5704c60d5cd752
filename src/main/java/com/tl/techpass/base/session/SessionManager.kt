/*
 * Caches the logged-in User in memory and mirrors it in the shared UpCatcher store under the key
 * USER so it survives restarts. updateUser and logoutUser both go through the currentUser setter.
 */
package com.tl.techpass.base.session

import android.util.Log

import com.tl.techpass.base.BaseApplication

class SessionManager() {
    private val TAG:String  = "TP_SessionManager"
    private val _USER:String  = "USER"
    var currentUser: User? = null
        get() {
            // A missing or non-User stored value leaves the cache null, so every read retries
            // storage until a user is set.
            if (field == null) {
                val stored = BaseApplication.upCatcher.getObject(_USER, User::class.java)
                field = if (stored is User) stored else null
            }
            return field
        }
        set(value) {
            if (value != null) {
                BaseApplication.upCatcher.putObject(_USER, value)
            } else {
                BaseApplication.upCatcher.remove(_USER)
            }
            field = value
        }

    fun updateUser(user: User?) {
        currentUser = user
    }

    fun logoutUser() {
        currentUser = null
        Log.d(TAG, "User logged out successfully")
    }

}
