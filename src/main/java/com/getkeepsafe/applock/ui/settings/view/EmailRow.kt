/*
 * A flat copy of one AccountInfo record, built through from, for the settings email list.
 */
package com.getkeepsafe.applock.ui.settings.view

import com.getkeepsafe.core.data.manifest.account.model.email.AccountInfo

/**
 * One row of the account's email list; rows are matched on the record's id.
 */
data class EmailRow(val id: String,
                    val email: String,
                    val isPrimary: Boolean,
                    val isVerified: Boolean,
                    val isPending: Boolean) {
    companion object {
        /**
         * Copies the five values unchanged; id comes from a method call, the rest from properties.
         */
        fun from(record: AccountInfo) =
                EmailRow(record.id(), record.address, record.isPrimary, record.isVerified, record.isPending)
    }
}
