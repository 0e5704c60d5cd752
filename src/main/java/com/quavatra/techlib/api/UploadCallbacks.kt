/*
 * Hooks an upload reports through: start, progress percentage, finish, or error.
 */
package com.quavatra.techlib.api

interface UploadCallbacks {
    fun uploadStart()
    fun onError()
    fun onProgressUpdate(percentage: Int)
    fun onFinish()
}
