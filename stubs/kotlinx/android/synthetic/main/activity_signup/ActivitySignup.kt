// Stands in for the Gradle-only generated code of kotlinx.android.synthetic for layout activity_signup:
// the view SignupActivity and ChangePasswordActivity use, a findViewById on the layout aapt compiled.
package kotlinx.android.synthetic.main.activity_signup

import android.app.Activity
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.getkeepsafe.applock.R

/**
 * Looked up on every read; kotlinx.android.synthetic caches it after the first.
 */
val Activity.container: ChangeHandlerFrameLayout get() = findViewById(R.id.container)
