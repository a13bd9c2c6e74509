package com.getkeepsafe.applock.account.api

import a.b.l
import d.c.o
import d.c.p
import d.c.t
import d.m

internal interface PhotosEndpoints {

    /**
     * SignupApi always passes null for invite and "android" as the default os.
     */
    @o(a = "/v1/signup/")
    fun signup(@t(a = "app") app: String,
               @t(a = "key") key: String,
               @t(a = "device") device: String,
               @t(a = "email") email: String,
               @t(a = "bundle") bundle: String,
               @t(a = "app_type") app_type: Int,
               @t(a = "description") description: String?,
               @t(a = "lang") lang: String?,
               @t(a = "invite") invite: String?,
               @t(a = "country") country: String?,
               @t(a = "os") os: String?): l<m<SignupApiModels.SignupResponse>>

    @o(a = "/v1/login/")
    fun requestAccessCode(@t(a = "app") app: String,
                          @t(a = "key") key: String,
                          @t(a = "device") device: String,
                          @t(a = "email") email: String,
                          @t(a = "bundle") bundle: String,
                          @t(a = "app_type") app_type: Int,
                          @t(a = "description") description: String?,
                          @t(a = "lang") lang: String?,
                          @t(a = "os") os: String?): l<m<Void>>

    /**
     * Shares "/v1/login/" with requestAccessCode; the annotation and the code parameter tell the
     * two apart.
     */
    @p(a = "/v1/login/")
    fun login(@t(a = "app") app: String,
              @t(a = "code") code: String,
              @t(a = "app_type") app_type: Int): l<m<SignupApiModels.LoginResponse>>
}
