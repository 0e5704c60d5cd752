/*
 * Sends the portal's HTTP calls through one Retrofit client and hands each reply to a Kotlin
 * listener. The client is built once, on first use. Its interceptor reads BASE_URL_PROPERTY again
 * on every request, so setting or clearing the property later still moves the traffic. The make*
 * methods each pick an APIs endpoint and pass the resulting Single to deliver, which turns any
 * error into a null reply. Upload, download and the Techpass check subscribe on their own and
 * report failures through their own callbacks. ProgressRequestBody streams the upload file and
 * posts percentages to the main thread.
 */
package com.quavatra.techlib.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.quavatra.techlib.utils.AppUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.net.InetSocketAddress
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okio.BufferedSink
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The HTTP layer behind APIService: every call runs on an io thread and answers on the main
 * thread; a failure reaches the listener as null.
 */
object RequestMgr {

    private const val TAG = "TL_RequestMgr"

    /** JVM system property holding a base such as http://127.0.0.1:8080: while it is set, every
     *  request and the connection check go to its scheme, host and port instead of their own. */
    const val BASE_URL_PROPERTY = "techlib.baseUrl"

    /**
     * Retrofit tries converters in the order they are added. Scalars comes first, so endpoints
     * typed String get the raw body text, and Gson handles the JsonObject and JsonArray replies.
     * The base URL is only what Retrofit requires at build time.
     */
    private val apis: APIs by lazy {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                // Only the URL is rewritten; the method, headers and body of the request go on
                // unchanged.
                chain.proceed(request.newBuilder().url(redirect(request.url)).build())
            }
            .build()
        Retrofit.Builder()
            .baseUrl(ApiConstants.URI_LOGIN_TECHPASS)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
            .create(APIs::class.java)
    }

    /**
     * Null both when the property is unset and when its value does not parse as an http or https
     * URL, so a malformed setting leaves requests where they were.
     */
    private fun baseUrl(): HttpUrl? = System.getProperty(BASE_URL_PROPERTY)?.toHttpUrlOrNull()

    private fun redirect(url: HttpUrl): HttpUrl {
        val base = baseUrl() ?: return url
        return url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
    }

    /** The link as it is sent while the setting is set, for loaders outside RequestMgr. */
    fun redirect(url: String): String = url.toHttpUrlOrNull()?.let { redirect(it).toString() } ?: url

    /** The address InternetChecker connects to: the setting's host and port while it is set. */
    fun socketAddress(host: String, port: Int): InetSocketAddress =
        baseUrl()?.let { InetSocketAddress(it.host, it.port) } ?: InetSocketAddress(host, port)

    /**
     * The cast lets the error branch pass null through the same listener, which is how callers
     * learn that a call failed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> deliver(request: Single<T>, responseListener: (T) -> Unit) {
        // Any Throwable that is not an Exception reaches writeEx as null.
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ responseListener(it) }, { e ->
                AppUtils.writeEx(TAG, "request failed:", e as? Exception)
                (responseListener as (T?) -> Unit)(null)
            })
    }

    fun makeParamCall(uri: String, paramsMap: HashMap<String, Any>, responseListener: (JsonObject) -> Unit) {
        deliver(apis.call(uri, paramsMap), responseListener)
    }

    fun makeArrayCall(uri: String, paramsMap: HashMap<String, Any>, responseListener: (JsonArray) -> Unit) {
        deliver(apis.callArrayResp(uri, paramsMap), responseListener)
    }

    fun makeParamCallStringResp(uri: String, paramsMap: HashMap<String, Any>?, responseListener: (String) -> Unit) {
        // Only a null map picks the parameterless endpoint; an empty map still goes through
        // callStringResp.
        deliver(if (paramsMap == null) apis.callStringRespWithoutParam(uri) else apis.callStringResp(uri, paramsMap), responseListener)
    }

    fun makeParamCallGET(uri: String, paramsMap: HashMap<String, Any>, responseListener: (JsonObject) -> Unit) {
        // toHttpUrl throws on a malformed uri right here on the caller's thread, before anything
        // is subscribed, so the listener is not called. Each value is sent as its toString() and
        // percent-encoded, so "a b" goes out as a%20b. Any query already in uri is kept.
        val url = uri.toHttpUrl().newBuilder().apply {
            paramsMap.forEach { (key, value) -> addQueryParameter(key, value.toString()) }
        }.build()
        deliver(apis.callGET(url.toString()), responseListener)
    }

    fun makeJsonCall(uri: String, paramsJson: JsonObject, responseListener: (JsonObject) -> Unit) {
        deliver(apis.callJson(uri, paramsJson), responseListener)
    }

    fun uploadFile(uri: String, file: File, uploadCallbacks: UploadCallbacks, responseListener: (Boolean, String) -> Unit) {
        // Runs synchronously on the calling thread, before the request is built.
        uploadCallbacks.uploadStart()
        // The form field is named "file" and carries the file's own name; the bytes are read from
        // disk only when OkHttp writes the body.
        val part = MultipartBody.Part.createFormData("file", file.name, ProgressRequestBody(file, uploadCallbacks))
        apis.uploadFile(uri, part)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                uploadCallbacks.onFinish()
                // onFinish comes before the listener, which gets the reply's toString() text.
                responseListener(true, it.toString())
            }, { e ->
                AppUtils.writeEx(TAG, "uploadFile() ex:", e as? Exception)
                uploadCallbacks.onError()
                // Unlike deliver, a failure here is reported as false plus the error message, or
                // an empty string when there is none.
                responseListener(false, e.message ?: "")
            })
    }

    fun downloadFile(uri: String, downloadCallbacks: DownloadCallbacks) {
        // Errors go to onError as the Throwable itself, with no null substitution.
        apis.downloadFile(uri)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ downloadCallbacks.onNext(it) }, { downloadCallbacks.onError(it) }, { downloadCallbacks.onComplete() })
    }

    /** Answers whether the portal says this TC number is a Techpass user, with its reply or the error text. */
    fun techPassKullaniciMi(tcNo: String, responseListener: (Boolean, String) -> Unit) {
        // The answer is true only when the trimmed body is exactly "true", so "true\n" counts but
        // "True" does not. The untrimmed text is passed along as the second value.
        apis.callStringResp(ApiConstants.URI_TECHPASS_KULLANICI_MI, hashMapOf("TCKIMLIKNO" to tcNo))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ responseListener(it.trim() == "true", it) }, { responseListener(false, it.message ?: "") })
    }

    /** The file's bytes, reporting each new percentage sent on the main thread. */
    private class ProgressRequestBody(private val file: File, private val uploadCallbacks: UploadCallbacks) : RequestBody() {

        override fun contentType(): MediaType? = "application/octet-stream".toMediaTypeOrNull()

        override fun contentLength(): Long = file.length()

        /**
         * Starts counting from -1 each time it is called, so every write of the body reports its
         * progress from the start.
         */
        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            val buffer = ByteArray(8192)
            var sent = 0L
            var lastPercentage = -1
            file.inputStream().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    sink.write(buffer, 0, read)
                    sent += read
                    // Integer division floors the value. For a 100,000-byte file, a full first
                    // read of 8192 bytes gives 819200/100000 = 8, and the last read gives 100.
                    // When contentLength() is 0, any bytes read count as 100, and an empty file
                    // reports nothing.
                    val percentage = if (total > 0) (sent * 100 / total).toInt() else 100
                    // A percentage is reported only when it changes. For the 100,000-byte file
                    // read in full 8192-byte chunks, that gives thirteen updates: 8, 16, … 98,
                    // 100.
                    if (percentage != lastPercentage) {
                        lastPercentage = percentage
                        // writeTo runs on OkHttp's thread, so each update is posted to the main
                        // looper rather than called inline.
                        AndroidSchedulers.mainThread().scheduleDirect { uploadCallbacks.onProgressUpdate(percentage) }
                    }
                }
            }
        }
    }
}
