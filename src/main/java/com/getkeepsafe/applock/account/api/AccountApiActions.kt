/*
 * Runs the three account requests, which are signup, asking for a login access code and logging in
 * with that code, and saves their results into app preferences and the account state. Each call
 * builds a fresh SignupApi and turns non-successful HTTP responses into ApiException. It then
 * applies side effects on success and returns a Completable with the response value dropped. The
 * access code request sets ACCESS_CODE_REQUIRED to true. A later successful login or signup clears
 * it and sets HAS_ACCOUNT through finishAccountSetup.
 */
package com.getkeepsafe.applock.account.api

import android.content.Context
import android.os.Build
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.core.common.encoding.KeyEncoder
import com.getkeepsafe.core.common.storage.manifest.account.state.AccountState
import io.reactivex.Completable
import okhttp3.OkHttpClient
import retrofit2.Response
import java.util.Locale

/** Signup, login and access code requests against the accounts service */
object AccountApiActions {
    fun signup(context: Context, email: String, username: String, country: String?,
               httpClient: OkHttpClient, manifest: AccountState): Completable = signupApi(httpClient, manifest)
            .signup(
                    app = manifest.account().appId(),
                    key = KeyEncoder.encode(manifest.account().publicKey()),
                    device = manifest.account().deviceId(),
                    email = email,
                    bundle = "com.getkeepsafe.applock",
                    lang = Locale.getDefault().language,
                    country = country,
                    description = Build.MODEL)
            .map(throwApiErrorOnFailure())
            .map {
                // Credentials and profile are stored while holding the manifest's write lock
                synchronized(manifest.syncLock()) {
                    // endWrite in the finally block below pairs with this call, so the write is
                    // ended even when the body is null or saving fails.
                    manifest.beginWrite(true, 10_000)

                    try {
                        // Both arguments are read before the call, so a null body() throws here
                        // before any preference or credential is written.
                        finishAccountSetup(context, manifest,
                                accessToken = it.body()!!.token,
                                trackingId = it.body()!!.tracking_id)
                        manifest.profile().let {
                            it.setEmail(email.trim())
                            it.setUsername(username)
                        }
                    } finally {
                        manifest.endWrite()
                    }
                }
            }
            .ignoreElements()

    /**
     * This runs as the first login step, and the server answers with an empty body. doOnNext is
     * used because the response only triggers the side effects and passes through unchanged.
     */
    fun sendAccessCodeForLogin(context: Context, email: String, httpClient: OkHttpClient, manifest: AccountState)
            = signupApi(httpClient, manifest).requestAccessCode(
                    app = manifest.account().appId(),
                    publicKey = KeyEncoder.encode(manifest.account().publicKey()),
                    device = manifest.account().deviceId(),
                    email = email,
                    bundle = "com.getkeepsafe.applock",
                    lang = Locale.getDefault().language,
                    description = Build.MODEL)
            .map(throwApiErrorOnFailure())
            .doOnNext {
                // The flag tells app start that a code is still pending, until finishAccountSetup
                // resets it after a successful login.
                context.prefs("com.getkeepsafe.applock.app_start").edit().apply {
                    putBoolean("ACCESS_CODE_REQUIRED", true)
                    if (AppLockSettings.shouldCommit()) commit() else apply()
                }
                manifest.profile().setEmail(email.trim())
            }
            .ignoreElements()

    /**
     * Only the app id and the code are sent, and the profile is left untouched. Any error,
     * including a null body, ends the Completable with that error.
     */
    fun login(context: Context, code: String, httpClient: OkHttpClient, manifest: AccountState)
            = signupApi(httpClient, manifest).login(manifest.account().appId(), code)
            .map(throwApiErrorOnFailure())
            .map {
                finishAccountSetup(context, manifest,
                        accessToken = it.body()!!.token,
                        trackingId = it.body()!!.tracking_id)
            }
            .ignoreElements()

    /**
     * A new client is built on each call, and the base URL can be overridden by the
     * applock.accounts.url system property.
     */
    private fun signupApi(httpClient: OkHttpClient, state: AccountState) =
            SignupApi(httpClient, state.requestSigner(), System.getProperty("applock.accounts.url", "https://accounts.service.example"))

    private fun finishAccountSetup(context: Context, state: AccountState, 
                                   accessToken: String, trackingId: String) {
        // The preference flags are written before the credentials. commit writes synchronously and
        // apply writes in the background, chosen by AppLockSettings.shouldCommit.
        context.prefs("com.getkeepsafe.applock.app_start").edit().apply {
            putBoolean("HAS_ACCOUNT", true)
            putBoolean("ACCESS_CODE_REQUIRED", false)
            if (AppLockSettings.shouldCommit()) commit() else apply()
        }
        state.account().setCredentials(accessToken, trackingId)
    }

    /**
     * Throws ApiException with code() as status code and message() as detail when isSuccessful is false; otherwise
     * returns the value unchanged.
     */
    private fun <T> throwApiErrorOnFailure(): (Response<T>) -> Response<T> = {
        if (!it.isSuccessful) {
            // The error body is not read, so the message holds only the status code and reason
            // phrase.
            throw ApiException(it.code(), it.message())
        } else it
    }
}
