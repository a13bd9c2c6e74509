/*
 * Lets Picasso load an installed app's launcher icon from a package name encoded in the URI
 * authority, reading it from the PackageManager.
 */
package com.getkeepsafe.applock.help

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import java.io.IOException

class AppIconRequestHandler(context: Context) : RequestHandler() {
    private val packageManager: PackageManager = context.applicationContext.packageManager

    override fun canHandleRequest(data: Request): Boolean {
        return data.uri.scheme == SCHEME
    }

    override fun load(request: Request, networkPolicy: Int): Result {
        val packageName = request.uri.encodedAuthority

        try {
            // A missing package or an icon that is not a BitmapDrawable throws here. Any such
            // Throwable is wrapped so that load reports it as an IOException.
            val icon = packageManager.getApplicationIcon(packageName) as BitmapDrawable
            return Result(icon.bitmap, Picasso.LoadedFrom.DISK)
        } catch (t: Throwable) {
            throw IOException(t)
        }
    }
}
