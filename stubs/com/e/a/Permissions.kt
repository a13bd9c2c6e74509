// Stand-in for the runtime-permissions library (not served): asks through the program's own
// PermissionsActivity and emits each permission's result as PermissionResultHandler hands it back.
package com.e.a

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import com.getkeepsafe.applock.permissions.PermissionResultHandler
import com.getkeepsafe.applock.permissions.PermissionsActivity
import rx.Emitter
import rx.Observable

/** A permission's result: a the name, b granted, c whether the system may still show its dialog. */
class a(@JvmField val a: String, @JvmField val b: Boolean, @JvmField val c: Boolean)

class b(private val activity: Activity) {
    /** Each item from upstream asks for the permissions; one result is emitted per permission. */
    fun a(vararg permissions: String): Observable.Transformer<Any, a> =
        Observable.Transformer { trigger -> trigger.concatMap { request(permissions) } }

    private fun request(permissions: Array<out String>): Observable<a> {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return Observable.from(permissions.map { a(it, true, false) })
        }

        return Observable.create({ emitter ->
            val requestCode = PermissionResultHandler.register { names, results ->
                names.forEachIndexed { i, name ->
                    val granted = results[i] == PackageManager.PERMISSION_GRANTED
                    emitter.onNext(a(name, granted, !granted && activity.shouldShowRequestPermissionRationale(name)))
                }
                emitter.onCompleted()
            }
            activity.startActivity(Intent(activity, PermissionsActivity::class.java)
                    .putExtra(PermissionsActivity.EXTRA_PERMISSIONS, permissions)
                    .putExtra(PermissionsActivity.EXTRA_REQUEST_CODE, requestCode))
        }, Emitter.BackpressureMode.BUFFER)
    }
}
