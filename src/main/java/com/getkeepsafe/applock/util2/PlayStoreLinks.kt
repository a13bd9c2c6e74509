package com.getkeepsafe.applock.util2

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object PlayStoreLinks {
    private val PLAY_STORE_URI = Uri.parse("https://play.google.com/store/apps/details")
    private val MARKET_URI = Uri.parse("market://details")

    fun launchPlayStore(context: Context, packageName: String, referrer: String? = null) {
        try {
            val marketUri = buildMarketUri(MARKET_URI, packageName, referrer)
            startViewIntent(context, marketUri)
        } catch (e: ActivityNotFoundException) {
            val webUri = buildMarketUri(PLAY_STORE_URI, packageName, referrer)
            startViewIntent(context, webUri)
        }
    }

    fun openStorePage(context: Context) {
        launchPlayStore(context, AppPackages.appPackage)
    }

    fun canHandleMarketIntent(context: Context, packageName: String): Boolean {
        val query = Intent(Intent.ACTION_VIEW)
        query.data = buildMarketUri(MARKET_URI, packageName)
        val installed = context.packageManager.queryIntentActivities(query, 0)
        return installed.size != 0
    }

    fun isDefaultAppInstalled(context: Context): Boolean {
        return isPackageInstalled(context, AppPackages.kiiSafePackage)
    }

    fun launchPlayStoreWithReferrer(context: Context, referrer: String) {
        launchPlayStore(context, AppPackages.kiiSafePackage, referrer)
    }

    fun launchApp(context: Context, packageName: String) {
        // A package with no launch intent is ignored without error.
        context.packageManager.getLaunchIntentForPackage(packageName)?.let { context.startActivity(it) }
    }

    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        return try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun buildMarketUri(baseUri: Uri, packageName: String, referrer: String? = null): Uri {
        val builder = baseUri.buildUpon()
                .appendQueryParameter("id", packageName)

        referrer?.also {
            // Example: package com.example.app with referrer abc gives
            // ?id=com.example.app&referrer=utm_source%3Dabc, since appendQueryParameter encodes
            // the = inside the value.
            builder.appendQueryParameter("referrer", "utm_source=$it")
        }

        return builder.build()
    }

    private fun startViewIntent(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // NEW_TASK lets this start from a non-Activity context; CLEAR_TOP removes activities above
        // an existing instance of the target in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
