/*
 * Builds a Retrofit client for the account endpoints and gives the application layer simpler
 * request methods. The OkHttp client passed in is copied with a request signing interceptor added,
 * so every request goes out signed by the given signer. Gson parses the response bodies, and the
 * RxJava2 adapter returns Observables. Each method adds the fixed app type, and signup also adds a
 * null invite. The os value defaults to "android" unless a caller passes another one.
 */
package com.getkeepsafe.applock.account.api

import com.getkeepsafe.core.common.network.interceptor.RequestSigningInterceptor
import com.getkeepsafe.core.common.network.signing.RequestSigner
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * This constant is sent as app_type on all three endpoints.
 */
private const val APP_LOCK_APP_TYPE = 3
private const val DEFAULT_API_OS = "android"

class SignupApi(client: OkHttpClient, signer: RequestSigner, baseUrl: String) {
    
    private val endpoints: PhotosEndpoints

    init {
        // newBuilder leaves the passed client unchanged and adds the signing step only for this
        // API's requests.
        val httpClient = client.newBuilder()
                .addInterceptor(RequestSigningInterceptor(signer, true))
                .build()

        val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        endpoints = retrofit.create(PhotosEndpoints::class.java)
    }

    fun requestAccessCode(app: String,
                          publicKey: String,
                          device: String,
                          email: String,
                          bundle: String,
                          description: String?,
                          lang: String?,
                          os: String? = DEFAULT_API_OS): Observable<Response<Void>> {
        return endpoints.requestAccessCode(app, publicKey, device, email,
                bundle, APP_LOCK_APP_TYPE, description, lang, os)
    }

    fun signup(app: String,
               key: String,
               device: String,
               email: String,
               bundle: String,
               description: String?,
               lang: String?,
               country: String?,
               os: String? = DEFAULT_API_OS): Observable<Response<SignupApiModels.SignupResponse>> {
        // The invite parameter is always null here, so Retrofit leaves it out of the signup URL.
        return endpoints.signup(app, key, device, email, bundle, APP_LOCK_APP_TYPE, description, lang, null, country, os)
    }

    fun login(app: String, code: String): Observable<Response<SignupApiModels.LoginResponse>> {
        return endpoints.login(app, code, APP_LOCK_APP_TYPE)
    }

}
