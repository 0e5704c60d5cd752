/*
 * Listener for a download: each received value, an error, or completion.
 */
package com.quavatra.techlib.api

interface DownloadCallbacks {
    fun onError(t: Throwable)
    fun onNext(t: String)
    fun onComplete()
}
