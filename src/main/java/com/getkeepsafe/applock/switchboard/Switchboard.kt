/*
 * Fetches a JSON configuration of experiments from a remote endpoint and serves per-experiment
 * flags and values from it. Readers call isExperimentActive or getExperimentValues, and both go
 * through loadConfig. On first use, loadConfig fills the shared in-memory cachedConfig from the
 * switchboard preferences file. It starts a background fetch when nothing is cached or the stored
 * update time is over 12 hours old. A fetched body is stored only when the response is successful
 * and parses as a JSON object; then both cachedConfig and the file are replaced.
 */
package com.getkeepsafe.applock.switchboard

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceFiles
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getIntPref
import com.getkeepsafe.applock.preferences.getLongPref
import com.getkeepsafe.applock.preferences.getStringPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.util2.DeviceIdentity
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.QueryMap
import rx.Completable
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * The base URL and HTTP client are consumed once, when the endpoints proxy is built.
 */
open class Switchboard(url: String = "https://service.example/", httpClient: OkHttpClient = OkHttpClient()) {
    interface Endpoints {
        /**
         * The leading slash makes Retrofit resolve this path against the host of the base URL,
         * dropping any path the base URL has.
         */
        @GET("/switchboard/applock/user.php")
        fun getConfig(@QueryMap queryParameters: Map<String, String>): Observable<Response<String>>
    }

    companion object {
        /**
         * 12 hours, or 43,200,000 ms.
         */
        private val CACHE_TTL_MILLIS = TimeUnit.HOURS.toMillis(12)
    }

    /**
     * The scalars converter returns the body as a raw String, and wrapping it in Response means
     * HTTP error codes arrive through onNext rather than as stream errors.
     */
    private val endpoints = Retrofit.Builder()
            .baseUrl(url)
            .client(httpClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
            .create(Endpoints::class.java)

    private var cachedConfig: JSONObject? = null

    open fun fetchConfigForDevice(context: Context): Completable {
        // Each stays empty if reading the locale throws; for en_US the values become en_US, eng
        // and USA.
        var locale = ""
        var lang = ""
        var country = ""

        try {
            val l = Locale.getDefault()
            locale = l.toString()
            lang = l.getISO3Language()
            country = l.getISO3Country()
        } catch (e: Exception) {
            if (Timber.treeCount() > 0) Timber.e("Couldn't determine locale information")
        }

        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val uuid = DeviceIdentity.getDeviceId(context)

        // Absent install values read as 0 through the pref helpers.
        val (timestamp, versionCode) = context.prefs().let { prefs ->
            prefs.getLongPref(PreferenceKeys.INSTALL_TIMESTAMP) to prefs.getIntPref(PreferenceKeys.INSTALL_VERSION_CODE)
        }

        val query = mapOf(
                "country" to country,
                "device" to Build.DEVICE,
                "initial_version_code" to versionCode.toString(),
                "lang" to lang,
                "locale" to locale,
                "manufacturer" to Build.MANUFACTURER,
                "os_sdk_version" to Build.VERSION.SDK_INT.toString(),
                "package_name" to "com.getkeepsafe.applock",
                "signup_timestamp" to timestamp.toString(),
                "sim_country" to manager.simCountryIso,
                "uuid" to uuid,
                "version" to "2.3.7",
                "version_code" to 42.toString()
        )

        return fetchConfig(context, query)
    }

    /**
     * A non-success response is logged but not retried, since it is not an error. Thrown errors
     * are logged, retried up to three more times and then replaced by an empty stream, so the
     * returned Completable completes even when every attempt fails.
     */
    open fun fetchConfig(context: Context, queryParameters: Map<String, String>): Completable =
            endpoints.getConfig(queryParameters)
                    .doOnNext(object : Action1<Response<String>> {
                        override fun call(response: Response<String>) {
                            // Only when isSuccessful is true is the body persisted. Otherwise the body is
                            // logged and the stored config is left unchanged.
                            if (response.isSuccessful) {
                                persistConfig(context, response.body()!!)
                            } else {
                                if (Timber.treeCount() > 0) Timber.e("Couldn't retrieve configuration! " + response.code() + ": " + response.body())
                            }
                        }
                    })
                    .doOnError(ErrorLogger)
                    .retry(3L)
                    .onErrorResumeNext(ErrorFallback)
                    .toCompletable()

    /**
     * Falls back to defaultValue when there is no config, no entry for the name, or no isActive
     * field; a config holding ad_experiment_1 with isActive true gives true for that name.
     */
    open fun isExperimentActive(context: Context, experimentName: String, defaultValue: Boolean = false): Boolean {
        var isActive = defaultValue
        val switchboardConfig = loadConfig(context)
        if (switchboardConfig != null) {
            val experiment = switchboardConfig.optJSONObject(experimentName)
            if (experiment != null) {
                isActive = experiment.optBoolean("isActive", defaultValue)
            }
        }
        return isActive
    }

    open fun getExperimentValues(context: Context, experimentName: String): JSONObject? {
        // Null at any missing level: no config, no experiment entry, or no values object.
        return loadConfig(context)?.optJSONObject(experimentName)?.optJSONObject("values")
    }

    private fun persistConfig(context: Context, config: String) {
        try {
            // Only configs that parse as a JSON object are stored, and they replace the cached one
            cachedConfig = JSONObject(config)
            if (Timber.treeCount() > 0) Timber.d("Switchboard config: $config")

            // The update time is written with the config, and loadConfig measures the 12-hour age
            // against it.
            val editor = context.prefs(PreferenceFiles.SWITCHBOARD_FILE).edit()
            editor.putString(PreferenceKeys.SWITCHBOARD_CONFIG, config)
            editor.putLong(PreferenceKeys.SWITCHBOARD_LAST_UPDATE_TIME, System.currentTimeMillis())

            if (AppLockSettings.shouldCommit()) editor.commit() else editor.apply()
        } catch (e: JSONException) {
            /* Not valid JSON object, ignore */
        }
    }

    private fun loadConfig(c: Context): JSONObject? {
        val prefs = c.prefs(PreferenceFiles.SWITCHBOARD_FILE)
        // Load config
        if (cachedConfig == null) {
            try {
                // Any exception while parsing the stored string is logged and leaves cachedConfig
                // null, which also triggers a fetch below.
                cachedConfig = JSONObject(prefs.getStringPref(PreferenceKeys.SWITCHBOARD_CONFIG))
            } catch (e: Exception) {
                Timber.w(e, "error reading saved switchboard config")
            }
        }

        // See if it is time to update
        val lastUpdateTime = prefs.getLongPref(PreferenceKeys.SWITCHBOARD_LAST_UPDATE_TIME)
        // Example: with no stored update time the value is 0, so any current time exceeds the
        // limit and a fetch starts. The time is written only when a config is stored, so every
        // call while stale starts another fetch.
        if (cachedConfig == null || System.currentTimeMillis() > lastUpdateTime + CACHE_TTL_MILLIS) {
            // Subscribing with no callbacks is enough, because fetchConfig already logs and
            // absorbs errors.
            fetchConfigForDevice(c).subscribeOn(Schedulers.io()).subscribe()
        }

        // A fetch started above replaces cachedConfig only when it completes, so this returns
        // what was loaded before it, possibly null.
        return cachedConfig
    }

    private object ErrorLogger : Action1<Throwable> {
        override fun call(e: Throwable) {
            if (Timber.treeCount() > 0) Timber.e(e, "error connecting to switchboard")
        }
    }

    private object ErrorFallback : Func1<Throwable, Observable<out Response<String>>> {
        override fun call(t: Throwable?): Observable<Response<String>> = Observable.empty()
    }
}
