package com.quavatra.techlib.api

import android.util.Log
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.Socket

object InternetChecker {

    fun isConnected(responseListener: (Boolean) -> Unit) {
        Observable.fromCallable {
            try {
                val sock = Socket()
                // Connect gives up after 1500 ms, and use closes the socket on success or failure.
                sock.use { it.connect(RequestMgr.socketAddress("www.google.com", 80), 1500) }
                true
            } catch (e: Exception) {
                Log.e("TL_InternetChecker", "isConnected() ex:", e)
                false
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                responseListener(it)
            }
    }
}
