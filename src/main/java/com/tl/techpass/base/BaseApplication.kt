/*
 * Sets up process-wide state at startup. onCreate publishes the application context, clears the
 * test flag and creates the UpCatcher store under APP_PREF, which SessionManager uses to read and
 * write the current user. attachBaseContext installs MultiDex and runs before onCreate.
 */
package com.tl.techpass.base

import android.app.Application
import android.content.Context

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex

import com.quavatra.techlib.prefs.UpCatcher
import com.quavatra.techlib.utils.AppUtils
import com.tl.techpass.base.session.SessionManager

class BaseApplication : Application() {

    companion object {
        var appContext: Context? = null
            private set
        var isTestMode: Boolean = true
        const val APP_PREF = "APP_PREF"
        /**
         * Lateinit, so any access before onCreate throws, including access through
         * sessionManager's currentUser.
         */
        lateinit var upCatcher: UpCatcher
        var sessionManager: SessionManager = SessionManager()
    }

    private val TAG:String = "TP_BaseApplication"

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        isTestMode = false
        AppUtils.writeLog(TAG, "->onCreate() isTestMode: $isTestMode")
        upCatcher = UpCatcher(appContext!!, APP_PREF)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
