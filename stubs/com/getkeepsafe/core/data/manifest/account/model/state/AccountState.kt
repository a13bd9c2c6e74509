// Stand-in for an outside core library's account model: the device's account (kept by the account
// manifest) as username, email records and subscription. Email changes are made on the device, their
// verification mails go to the log with the link that verifies the address, and each change is sent on the
// records streams.
package com.getkeepsafe.core.data.manifest.account.model.state

import com.getkeepsafe.core.data.manifest.account.model.email.AccountInfo
import com.getkeepsafe.core.data.manifest.account.model.type.AccountType
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import com.getkeepsafe.core.common.storage.manifest.account.state.AccountState as Manifest

class AccountState(private val manifest: Manifest) {
    private val added = PublishSubject.create<Any>()
    private val removed = PublishSubject.create<Any>()
    private val updated = PublishSubject.create<RecordUpdate>()
    private var records = load()

    val profile: Manifest.Profile
        get() = manifest.profile()

    /** Reads the records again from the manifest. */
    fun refresh() = synchronized(manifest.syncLock()) { records = load() }

    /** The primary address first. */
    fun emails(includeUnverified: Boolean = true): List<AccountInfo> =
            records.filter { includeUnverified || it.isVerified }.sortedByDescending { it.isPrimary }

    fun findEmail(email: String) = records.firstOrNull { it.address.equals(email.trim(), true) }

    /** Adds an unverified address and sends its verification; false when the account has it already. */
    fun addEmail(email: String): Boolean = synchronized(manifest.syncLock()) {
        if (findEmail(email) != null) return false
        val info = AccountInfo(UUID.randomUUID().toString(), email.trim(), false, false)
        save(records + info)
        info.resendVerification()
        added.onNext(info)
        true
    }

    fun remove(info: AccountInfo) = synchronized(manifest.syncLock()) {
        save(records.filter { it.id() != info.id() })
        removed.onNext(info)
    }

    /** The new address is unverified and gets a verification; false when old is missing or new taken. */
    fun changeEmail(old: String, new: String): Boolean = synchronized(manifest.syncLock()) {
        val info = findEmail(old) ?: return false
        if (findEmail(new) != null) return false
        update(AccountInfo(info.id(), new.trim(), false, info.isPrimary)).resendVerification()
        true
    }

    fun makePrimary(email: String): Boolean = synchronized(manifest.syncLock()) {
        val info = findEmail(email) ?: return false
        records.filter { it.isPrimary && it.id() != info.id() }
                .forEach { update(AccountInfo(it.id(), it.address, it.isVerified, false, it.token)) }
        update(AccountInfo(info.id(), info.address, info.isVerified, true, info.token))
        true
    }

    fun username() = Username()

    fun subscription() = Subscription()

    fun recordsAdded(): Observable<Any> = added

    fun recordsRemoved(): Observable<Any> = removed

    fun recordsUpdated(): Observable<RecordUpdate> = updated

    inner class Username {
        fun get() = manifest.profile().username

        fun set(username: String) = manifest.profile().setUsername(username)
    }

    inner class Subscription {
        fun type() = manifest.accountType()?.let { AccountType.valueOf(it) } ?: AccountType.FREE
    }

    class RecordUpdate(private val newRecord: Any) {
        fun newRecord() = newRecord
    }

    private fun update(info: AccountInfo): AccountInfo {
        save(records.map { if (it.id() == info.id()) info else it })
        updated.onNext(RecordUpdate(info))
        return info
    }

    private fun load(): List<AccountInfo> = manifest.emailRecords().let { records ->
        (0 until records.length()).map { records.getJSONObject(it) }.map {
            AccountInfo(it.getString("id"), it.getString("address"), it.getBoolean("verified"), it.getBoolean("primary"),
                    it.optString("token"))
        }
    }

    private fun save(list: List<AccountInfo>) {
        records = list
        manifest.setEmailRecords(JSONArray(list.map {
            JSONObject().put("id", it.id()).put("address", it.address).put("primary", it.isPrimary).put("verified", it.isVerified)
                    .put("token", it.token)
        }))
    }
}
