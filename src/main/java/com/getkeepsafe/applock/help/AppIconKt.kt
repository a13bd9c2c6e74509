package com.getkeepsafe.applock.help

import android.content.Context
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

/**
 * Scheme that routes requests to AppIconRequestHandler.
 */
const val SCHEME = "appicon"

/**
 * Each call builds a new Picasso instance with its own handler.
 */
fun getPicasso(context: Context): Picasso {
    return Picasso.Builder(context)
            .addRequestHandler(AppIconRequestHandler(context))
            .build()
}

fun Picasso.loadAppIcon(packageName: String): RequestCreator {
    return load("$SCHEME://$packageName")
}
