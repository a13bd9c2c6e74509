// Stand-in for an outside core library's account manifest: the one account kept on this device, in its
// own preference file: install (app) id, EC key pair, credentials, profile and email records, which a
// verification mail's link verifies (followVerificationLink). Writes hold
// its write lock; beginWrite/endWrite hold it across several writes.
package com.getkeepsafe.core.common.storage.manifest.account.state

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.getStringPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.util2.DeviceIdentity
import com.getkeepsafe.core.common.network.signing.RequestSigner
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AccountState(context: Context) {
    private val context = context.applicationContext
    private val prefs = context.prefs(FILE)

    fun account() = Account()

    fun profile() = Profile()

    fun syncLock(): Any = MONITOR

    fun requestSigner() = RequestSigner(keyPair().private)

    /** Takes the write lock, waiting up to timeoutMillis when wait is set; endWrite gives it back. */
    fun beginWrite(wait: Boolean, timeoutMillis: Long) {
        if (!(if (wait) LOCK.tryLock(timeoutMillis, TimeUnit.MILLISECONDS) else LOCK.tryLock())) {
            throw IllegalStateException("The account is being written")
        }
    }

    fun endWrite() = LOCK.unlock()

    inner class Account {
        /** This install's id, made on first use. */
        fun appId(): String = LOCK.withLock {
            prefs.getStringPref("app_id") ?: UUID.randomUUID().toString().also { id -> write { putString("app_id", id) } }
        }

        fun deviceId(): String = DeviceIdentity.getDeviceId(context)

        fun publicKey(): PublicKey = keyPair().public

        fun setCredentials(token: String, trackingId: String) = write {
            putString("token", token)
            putString("tracking_id", trackingId)
        }
    }

    inner class Profile {
        val username: String?
            get() = prefs.getStringPref("username")

        fun setUsername(username: String) = write { putString("username", username) }

        /** The address of the primary email record, which is added (unverified) when there is none. */
        fun setEmail(email: String) = LOCK.withLock {
            val records = emailRecords()
            val primary = (0 until records.length()).map { records.getJSONObject(it) }.firstOrNull { it.getBoolean("primary") }
            if (primary == null) {
                records.put(JSONObject().put("id", UUID.randomUUID().toString()).put("address", email)
                        .put("primary", true).put("verified", false))
            } else if (primary.getString("address") != email) {
                primary.put("address", email).put("verified", false)
            }
            setEmailRecords(records)
        }
    }

    /**
     * What a click on the link of a verification mail does: the email record whose token the link carries
     * is verified. False when no record has that token.
     */
    fun followVerificationLink(link: String): Boolean = LOCK.withLock {
        val token = Uri.parse(link).getQueryParameter("token")?.takeIf { it.isNotEmpty() } ?: return false
        val records = emailRecords()
        val record = (0 until records.length()).map { records.getJSONObject(it) }
                .firstOrNull { it.optString("token") == token } ?: return false
        record.put("verified", true)
        setEmailRecords(records)
        true
    }

    /** Email records: id, address, primary, verified, and the token of the link that verifies it. */
    internal fun emailRecords() = JSONArray(prefs.getString("emails", "[]"))

    internal fun setEmailRecords(records: JSONArray) = write { putString("emails", records.toString()) }

    internal fun accountType() = prefs.getStringPref("account_type")

    /** The EC key pair, made and stored on first use. */
    private fun keyPair(): KeyPair = LOCK.withLock {
        val keys = KeyFactory.getInstance("EC")
        val public = prefs.getStringPref("public_key")
        val private = prefs.getStringPref("private_key")
        if (public != null && private != null) {
            return KeyPair(keys.generatePublic(X509EncodedKeySpec(Base64.decode(public, Base64.NO_WRAP))),
                    keys.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(private, Base64.NO_WRAP))))
        }
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        write {
            putString("public_key", Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
            putString("private_key", Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP))
        }
        pair
    }

    private fun write(change: SharedPreferences.Editor.() -> Unit) {
        LOCK.withLock {
            val editor = prefs.edit()
            editor.change()
            if (AppLockSettings.shouldCommit()) editor.commit() else editor.apply()
        }
    }

    companion object {
        private const val FILE = "com.getkeepsafe.applock.account"
        private val LOCK = ReentrantLock()
        private val MONITOR = Any()
    }
}
