/*
 * Supplies a per-install device id kept in its own preferences file, plus a device model check.
 */
package com.getkeepsafe.applock.util2

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.prefs
import java.util.UUID

object DeviceIdentity {
    private const val DEVICE_ID_FILE = "device_id.xml"
    private const val DEVICE_ID_KEY = "device_id"

    @JvmStatic
    fun getDeviceId(context: Context): String {
        // The lock makes the read, the fallback and the write one step, so two concurrent first
        // calls cannot each store a different id.
        synchronized(this) {
            var id: String?
            val prefs = context.prefs(DEVICE_ID_FILE)
            id = prefs.getString(DEVICE_ID_KEY, null)
            // Lookup order is the stored id, then ANDROID_ID, then a random UUID; the chosen value
            // is stored, so later calls return it unchanged.
            if (id == null) {
                id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                if (id == null) {
                    id = UUID.randomUUID().toString()
                }

                val editor = prefs.edit()
                editor.putString(DEVICE_ID_KEY, id)
                if (AppLockSettings.shouldCommit())
                    editor.commit()
                else
                    editor.apply()
            }

            return id!!
        }
    }

    fun isPixelDevice(): Boolean {
        // Exact match on Build.MODEL; any other model string, including variants of these names,
        // gives false.
        return arrayOf("Nexus 6P", "Nexus 5X", "Pixel", "Pixel XL").contains(Build.MODEL)
    }
}
