/*
 * Routes an incoming URI either to the app list or into signup, and finishes itself in every path.
 * It exits at once when there is no intent or the URI has no path segments. When the app_start
 * preferences report an existing account, it shows the app list and clears the activities above
 * it. Otherwise it pulls an access code from the URI and starts signup with it.
 */
package com.getkeepsafe.applock.ui.signup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PatternMatcher
import android.support.v7.app.AppCompatActivity
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.preferences.getBooleanPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.ui.main.view.AppListActivity
import logging.core.L

class AppSchemeReceivingActivity : AppCompatActivity() {
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        val intent = this.intent
        if (intent == null) {
            finish()
            return
        }

        val dataPath = intent.data
        val paths = dataPath.pathSegments
        if (paths.isEmpty()) {
            finish()
            return
        }

        // The debug string is only built when at least one logger is registered.
        if (L.loggerCount() > 0) {
            L.debug("Received path $paths")
        }

        handleLoginRequest(dataPath)
    }

    private fun handleLoginRequest(uri: Uri) {
        if (L.loggerCount() > 0) {
            L.debug("Received login request: $uri")
        }

        val preferences = prefs("com.getkeepsafe.applock.app_start")
        if (preferences.getBooleanPref("HAS_ACCOUNT")) {
            val launchIntent = AppListActivity.createIntent(this)
            // CLEAR_TOP reuses an app list already on the stack and drops what sits above it.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(launchIntent)
            finish()
        } else {
            val pathPattern = getString(R.string.login_link_path_pattern)
            val pattern = PatternMatcher(pathPattern, PatternMatcher.PATTERN_SIMPLE_GLOB)
            // The access code is either the "code" query parameter or the path without its leading slash
            val accessCode = if (pattern.match(uri.path)) {
                // This can be null when the query parameter is absent, and then
                // SignupActivity.createIntent adds no access-code extra.
                uri.getQueryParameter("code")
            } else {
                // For example, a path "/abc123" that the glob rejects gives the access code
                // "abc123".
                uri.path.substring(1)
            }

            startActivity(SignupActivity.createIntent(this, accessCode))
            finish()
        }
    }
}
