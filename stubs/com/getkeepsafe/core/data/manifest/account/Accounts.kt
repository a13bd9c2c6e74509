// Stand-in for an outside core library's account access: the device's account as a Single, and as a
// stream that gives it at once and again after each change to its email records. Keep one per process.
package com.getkeepsafe.core.data.manifest.account

import android.content.Context
import com.getkeepsafe.core.data.manifest.account.model.state.AccountState
import io.reactivex.Observable
import io.reactivex.Single
import com.getkeepsafe.core.common.storage.manifest.account.state.AccountState as Manifest

class Accounts(context: Context) {
    private val state = AccountState(Manifest(context))

    fun account(): Single<AccountState> = Single.fromCallable { state }

    fun accountChanges(): Observable<AccountState> =
            Observable.merge(state.recordsAdded(), state.recordsRemoved(), state.recordsUpdated())
                    .map { state }
                    .startWith(Observable.fromCallable { state.refresh(); state })
}
