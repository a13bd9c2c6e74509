/*
 * Retrofit interface for the account service, with every argument sent as a URL query parameter
 * and no request body. Signup posts to /v1/signup/. A code request posts to /v1/login/, and login
 * sends a PUT to that same path with the code. Retrofit leaves out query parameters whose value is
 * null, so the nullable ones are simply left off the URL. Each call returns an Observable of the
 * raw Response, so callers check the status code themselves.
 */
package com.getkeepsafe.applock.account.api

import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

internal interface PhotosEndpoints {

    @POST("/v1/signup/")
    fun signup(@Query("app") app: String,
               @Query("key") key: String,
               @Query("device") device: String,
               @Query("email") email: String,
               @Query("bundle") bundle: String,
               @Query("app_type") app_type: Int,
               @Query("description") description: String?,
               @Query("lang") lang: String?,
               @Query("invite") invite: String?,
               @Query("country") country: String?,
               @Query("os") os: String?): Observable<Response<SignupApiModels.SignupResponse>>

    /**
     * Response<Void> means no body is parsed, and only the status matters.
     */
    @POST("/v1/login/")
    fun requestAccessCode(@Query("app") app: String,
                          @Query("key") key: String,
                          @Query("device") device: String,
                          @Query("email") email: String,
                          @Query("bundle") bundle: String,
                          @Query("app_type") app_type: Int,
                          @Query("description") description: String?,
                          @Query("lang") lang: String?,
                          @Query("os") os: String?): Observable<Response<Void>>

    @PUT("/v1/login/")
    fun login(@Query("app") app: String,
              @Query("code") code: String,
              @Query("app_type") app_type: Int): Observable<Response<SignupApiModels.LoginResponse>>
}
