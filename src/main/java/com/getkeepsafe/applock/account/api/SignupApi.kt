package com.getkeepsafe.applock.account.api

import a.b.l
import com.getkeepsafe.core.common.network.interceptor.RequestSigningInterceptor
import com.getkeepsafe.core.common.network.signing.RequestSigner
import d.a.a.h
import d.b.a.a_2
import d.m
import okhttp3.OkHttpClient

/**
 * Sent as app_type on all three requests.
 */
private const val APP_LOCK_APP_TYPE = 3
private const val DEFAULT_API_OS = "android"

class SignupApi(client: OkHttpClient, signer: RequestSigner, baseUrl: String) {
    
    private val endpoints: PhotosEndpoints

    init {
        // The signing interceptor is attached to this instance's own client, so every endpoint
        // call made through it passes that interceptor.
        val httpClient = client.newBuilder()
                .addInterceptor(RequestSigningInterceptor(signer, true))
                .build()

        val retrofit = f.l.a_2()
                .a(baseUrl)
                .a(httpClient)
                .a(h.a())
                .a(a_2.a())
                .a()

        // Built once per SignupApi; AccountApiActions creates a new SignupApi for every call.
        endpoints = retrofit.a(PhotosEndpoints::class.java)
    }

    fun requestAccessCode(app: String,
                          publicKey: String,
                          device: String,
                          email: String,
                          bundle: String,
                          description: String?,
                          lang: String?,
                          os: String? = DEFAULT_API_OS): l<m<Void>> {
        // Arguments are positional and must follow PhotosEndpoints' order; publicKey fills the key
        // parameter.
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
               os: String? = DEFAULT_API_OS): l<m<SignupApiModels.SignupResponse>> {
        // Invite is fixed to null here; country may also be null.
        return endpoints.signup(app, key, device, email, bundle, APP_LOCK_APP_TYPE, description, lang, null, country, os)
    }

    fun login(app: String, code: String): l<m<SignupApiModels.LoginResponse>> {
        return endpoints.login(app, code, APP_LOCK_APP_TYPE)
    }

}
