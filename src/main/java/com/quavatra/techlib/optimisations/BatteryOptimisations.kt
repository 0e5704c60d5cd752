/*
 * Decides whether to send the user to the system battery-optimisation screen or to fall back to
 * the auto-start helper. checkBatteryOptimisation asks
 * prepareIntentForWhiteListingOfBatteryOptimization for an intent, which reads the whitelist state
 * through getIfAppIsWhiteListedFromBatteryOptimizations and PowerManager. A non-null intent is
 * launched only after the user confirms a dialog, while null hands control to
 * AutoStartPermissionHelper.
 */
package com.quavatra.techlib.optimisations

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.quavatra.techlib.utils.AppUtils
import com.quavatra.techlib.utils.AppsEnum

class BatteryOptimisations {

    private val TAG = "TL_BatteryOptimisations"


    /**
     * Below API 23 there is no whitelist check to make, and a missing power service yields
     * ERROR_GETTING_STATE instead of throwing.
     */
    private fun getIfAppIsWhiteListedFromBatteryOptimizations(
        context: Context,
        packageName: String = context.packageName
    ): WhiteListedInBatteryOptimizations {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return WhiteListedInBatteryOptimizations.IRRELEVANT_OLD_ANDROID_API
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
            ?: return WhiteListedInBatteryOptimizations.ERROR_GETTING_STATE
        return if (powerManager.isIgnoringBatteryOptimizations(packageName)) WhiteListedInBatteryOptimizations.WHITE_LISTED
        else WhiteListedInBatteryOptimizations.NOT_WHITE_LISTED
    }


    /**
     * Returns null below API 23, without the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission, or
     * when no screen applies. A whitelisted app gets the general settings list only if
     * alsoWhenWhiteListed is true, which is false by default.
     */
    private fun prepareIntentForWhiteListingOfBatteryOptimization(
        context: Context,
        packageName: String = context.packageName,
        alsoWhenWhiteListed: Boolean = false
    ): Intent? {
        var intent: Intent? = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppUtils.writeLog(
                TAG,
                "prepareIntentForWhiteListingOfBatteryOptimization() SDK_INT < 23 return null"
            )
            return null
        }
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            ) == PackageManager.PERMISSION_DENIED
        ) {
            AppUtils.writeLog(
                TAG,
                "prepareIntentForWhiteListingOfBatteryOptimization() REQUEST_IGNORE_BATTERY_OPTIMIZATIONS PERMISSION_DENIED"
            )
            return null
        }
        // ERROR_GETTING_STATE and IRRELEVANT_OLD_ANDROID_API leave intent null.
        when (getIfAppIsWhiteListedFromBatteryOptimizations(context, packageName)) {
            WhiteListedInBatteryOptimizations.WHITE_LISTED -> if (alsoWhenWhiteListed) intent =
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            // The package: URI names the app that the system request prompt asks about.
            WhiteListedInBatteryOptimizations.NOT_WHITE_LISTED -> intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            )
                .setData(Uri.parse("package:$packageName"))
            else -> {}
        }
        if (intent == null) {
            AppUtils.writeLog(
                TAG,
                "prepareIntentForWhiteListingOfBatteryOptimization() return intent null"
            )
        } else {
            AppUtils.writeLog(
                TAG,
                "prepareIntentForWhiteListingOfBatteryOptimization() return intent not null"
            )
        }
        return intent
    }


    /**
     * Called with defaults, so only this app's own package is checked, and an already whitelisted
     * app gets no intent and falls through to the auto-start helper.
     */
    fun checkBatteryOptimisation(context: Context, app: AppsEnum) {
        AppUtils.writeLog(TAG, "->checkBatteryOptimisation()")
        val intent =
            prepareIntentForWhiteListingOfBatteryOptimization(context)
        if (intent == null) {
            AutoStartPermissionHelper().getAutoStartPermission(context, app)
        } else {
            // The settings screen opens only from the dialog button's callback, so the explanation
            // is always shown first.
            AppUtils.showDialog(context, "Pil Optimizasyonu İzni", "Bildirimleri alabilmeniz için pil optimizasyonlarına izin vermeniz gerekmektedir", false, "Tamam") { context.startActivity(intent) }
        }
    }

    /**
     * Keeps a failed or inapplicable check apart from a real not-whitelisted answer, so only the
     * latter builds a request prompt.
     */
    private enum class WhiteListedInBatteryOptimizations {
        WHITE_LISTED,
        NOT_WHITE_LISTED,
        ERROR_GETTING_STATE,
        IRRELEVANT_OLD_ANDROID_API
    }

}
