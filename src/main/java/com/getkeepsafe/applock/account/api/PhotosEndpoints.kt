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
    @o("/v1/signup/")
    fun signup(@t("app") app: String,
               @t("key") key: String,
               @t("device") device: String,
               @t("email") email: String,
               @t("bundle") bundle: String,
               @t("app_type") app_type: Int,
               @t("description") description: String?,
               @t("lang") lang: String?,
               @t("invite") invite: String?,
               @t("country") country: String?,
               @t("os") os: String?): l<m<SignupApiModels.SignupResponse>>

    @o("/v1/login/")
    fun requestAccessCode(@t("app") app: String,
                          @t("key") key: String,
                          @t("device") device: String,
                          @t("email") email: String,
                          @t("bundle") bundle: String,
                          @t("app_type") app_type: Int,
                          @t("description") description: String?,
                          @t("lang") lang: String?,
                          @t("os") os: String?): l<m<Void>>

    /**
     * Shares "/v1/login/" with requestAccessCode; the annotation and the code parameter tell the
     * two apart.
     */
    @p("/v1/login/")
    fun login(@t("app") app: String,
              @t("code") code: String,
              @t("app_type") app_type: Int): l<m<SignupApiModels.LoginResponse>>
}
