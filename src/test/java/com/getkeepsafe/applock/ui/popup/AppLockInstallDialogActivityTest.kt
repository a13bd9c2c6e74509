/*
 * Robolectric tests for the dialog shown after an app install. Each test starts the activity with
 * an intent naming a package, checks the title and body it shows, and then checks what its OK and
 * Cancel buttons do. The first test installs a package with a label and a solid-colour icon
 * through the shadow package manager, so the dialog can name it and a colour can be read back. The
 * second test uses a package that was never installed. RxJava hooks are reset after every test, so
 * a scheduler swap does not carry over.
 */
package com.getkeepsafe.applock.ui.popup

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.util2.getIconColor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers

@RunWith(RobolectricTestRunner::class)
class AppLockInstallDialogActivityTest {
  private val app = RuntimeEnvironment.getApplication()

  @After
  fun resetHooks() = RxJavaHooks.reset()

  /**
   * setup() drives create, start and resume, so the views are laid out and their listeners bound
   * before a test reads text or clicks.
   */
  private fun start(packageName: String) = Robolectric.buildActivity(AppLockInstallDialogActivity::class.java,
      AppLockInstallDialogActivity.createIntent(app, packageName)).setup().get()

  private fun AppLockInstallDialogActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

  @Test
  fun installedPackageIsNamedAndOkLocksItAndStoresItsColour() {
    // Work posted to the computation scheduler runs inline on the calling thread, so it has
    // finished before the assertions after the click run.
    RxJavaHooks.setOnComputationScheduler { Schedulers.immediate() }
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
      packageName = "com.example.notes"
      applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes"; nonLocalizedLabel = "Notes" }
    })
    // An opaque solid colour whose packed int is non-zero, so a stored colour can be told apart
    // from the 0 the later assertion rules out.
    val icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
    pm.setUnbadgedApplicationIcon("com.example.notes", BitmapDrawable(app.resources, icon))

    val activity = start("com.example.notes")
    assertEquals("Lock Notes?", activity.text(R.id.title_text))
    assertEquals("Protect this new app with your PIN.", activity.text(R.id.body_text))

    activity.findViewById<View>(R.id.button_ok).performClick()
    // OK hands the package to a started service. The test pins only the action suffix and the APP
    // extra, not the service class.
    val lock = shadowOf(app).nextStartedService
    assertTrue(lock.action!!.endsWith("ADD_APP"))
    assertEquals("com.example.notes", lock.getStringExtra("com.getkeepsafe.applock.services.extra.APP"))
    assertNotEquals(0, getIconColor("com.example.notes", app))
    assertTrue(activity.isFinishing)
  }

  @Test
  fun unknownPackageIsCalledAppAndCancelDoesNothing() {
    val activity = start("com.example.missing")
    assertEquals("Lock app?", activity.text(R.id.title_text))

    activity.findViewById<View>(R.id.button_cancel).performClick()
    // Cancel starts no service, so the started-service queue stays empty.
    assertNull(shadowOf(app).nextStartedService)
    assertTrue(activity.isFinishing)
  }
}
