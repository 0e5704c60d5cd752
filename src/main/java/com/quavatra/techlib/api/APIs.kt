/*
 * Declares the Retrofit endpoints used for requests; every method takes its full target address
 * per call through @Url. Form-encoded calls send the map as fields, callJson sends a JSON body,
 * uploadFile sends one multipart part, and downloadFile streams the response instead of buffering
 * it. Results arrive as RxJava Single values, or a Flowable for downloads.
 */
package com.quavatra.techlib.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Streaming
import retrofit2.http.Url

interface APIs {

    @POST
    fun callJson(@Url uri: String, @Body bodyJson: JsonObject): Single<JsonObject>

    @FormUrlEncoded
    @POST
    fun call(@Url uri: String, @FieldMap bodyParams: HashMap<String, Any>): Single<JsonObject>

    @FormUrlEncoded
    @POST
    fun callArrayResp(@Url uri: String, @FieldMap bodyParams: HashMap<String, Any>): Single<JsonArray>

    @POST
    fun callStringRespWithoutParam(@Url uri: String): Single<String>

    @FormUrlEncoded
    @POST
    fun callStringResp(@Url uri: String, @FieldMap bodyParams: HashMap<String, Any>): Single<String>

    @GET
    fun callGET(@Url uri: String): Single<JsonObject>

    @Multipart
    @POST
    fun uploadFile(@Url uri: String, @Part file: MultipartBody.Part): Single<JsonObject>

    @GET
    @Streaming
    fun downloadFile(@Url uri: String): Flowable<String>
}
