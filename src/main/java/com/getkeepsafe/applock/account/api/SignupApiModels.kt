/*
 * Gson models for the signup and login response bodies. @Keep keeps field names matching the JSON
 * keys.
 */
package com.getkeepsafe.applock.account.api

import android.support.annotation.Keep

object SignupApiModels {
    
    @Keep data class SignupResponse(val token: String, val tracking_id: String, val retention_experiment: Int?)
    @Keep data class LoginResponse(val token: String, val tracking_id: String, val first_time: Boolean)
    
}
