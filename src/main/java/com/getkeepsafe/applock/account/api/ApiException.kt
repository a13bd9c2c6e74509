/*
 * Exception for failed account requests, whose message combines the status code and detail,
 * treating 5xx as transient.
 */
package com.getkeepsafe.applock.account.api

class ApiException(val statusCode: Int, detail: String?) : RuntimeException(message(statusCode, detail)) {

    val isTransient: Boolean
        get() = statusCode >= 500

    companion object {
        private fun message(statusCode: Int, detail: String?): String {
            return if (detail == null) statusCode.toString() else "$statusCode $detail"
        }
    }
}
