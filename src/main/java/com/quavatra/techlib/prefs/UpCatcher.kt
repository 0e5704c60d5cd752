package com.quavatra.techlib.prefs

import android.content.Context
import com.google.gson.Gson
import com.quavatra.techlib.utils.AppUtils

/** Keeps objects as JSON in the SharedPreferences file of the given name. */
class UpCatcher(context: Context, prefName: String) {

    private val TAG = "TL_UpCatcher"
    private val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun putObject(key: String, value: Any) {
        prefs.edit().putString(key, gson.toJson(value)).apply()
    }

    /** Null when the key is missing or its value can't be read as the class asked for. */
    fun <T> getObject(key: String, classOfT: Class<T>): T? {
        val json = prefs.getString(key, null) ?: return null
        return try {
            gson.fromJson(json, classOfT)
        } catch (e: Exception) {
            AppUtils.writeEx(TAG, "getObject() ex:", e)
            null
        }
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
