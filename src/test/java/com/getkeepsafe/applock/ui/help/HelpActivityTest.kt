/*
 * Tests HelpActivity, which reads the FAQ raw resources into a list of titles. It opens one entry
 * as HTML in MarkdownActivity, and either sends a support email or shows a toast when no mail app
 * is installed. setUp makes the io scheduler immediate so the files are read during launch, and
 * releases the lock. tearDown undoes the hook and removes any Timber tree a test planted, so
 * logging does not carry into other tests.
 */
package com.getkeepsafe.applock.ui.help

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ui.base.BaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import timber.log.Timber
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {
    /**
     * The heading of each FAQ file, in the order the list shows them.
     */
    private val titles = listOf(
            "What does App Lock do?",
            "How do I lock or unlock an app?",
            "Why does App Lock need special permissions?",
            "I forgot my master password. What now?",
            "How do I stop someone from uninstalling App Lock?",
            "How do I remove the ads?")

    @Before
    fun setUp() {
        // The FAQ files are read on the io scheduler: run that work in place, in order.
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        // As if the user had just unlocked the app, so no lock screen comes up over the help.
        BaseActivity.releaseLock()
    }

    @After
    fun tearDown() {
        RxJavaHooks.reset()
        Timber.uprootAll()
    }

    /** Builds the screen; [resources], when given, stands in for the activity's own before it is created. */
    private fun launch(resources: Resources? = null): HelpActivity {
        val context = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(HelpActivity::class.java, HelpActivity.newIntent(context))
        if (resources != null) {
            // The override must be in place before setup() creates the activity, which reads its
            // resources during creation. It is written into AppCompatActivity's private mResources
            // field by reflection, so if that field is renamed, getDeclaredField throws
            // NoSuchFieldException.
            val field = android.support.v7.app.AppCompatActivity::class.java.getDeclaredField("mResources")
            field.isAccessible = true
            field.set(controller.get(), resources)
        }
        val activity = controller.setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Each row of the list, bound the way the list binds it. */
    private fun rows(activity: HelpActivity): List<View> {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = recycler.adapter!!
        return (0 until adapter.itemCount).map {
            // Each position gets its own holder, created and bound directly. This way every row
            // exists even if the RecyclerView would lay out only some of them.
            val holder = adapter.onCreateViewHolder(recycler, adapter.getItemViewType(it))
            adapter.onBindViewHolder(holder, it)
            holder.itemView
        }
    }

    private fun View.title() = findViewById<TextView>(R.id.title).text.toString()

    @Test
    fun listsTheTitleOfEachFaqFile() {
        assertEquals(titles, rows(launch()).map { it.title() })
    }

    @Test
    fun fileWithoutHeadingIsLoggedAndLeavesTheListAsItWas() {
        val app = RuntimeEnvironment.getApplication()
        // Looks up the faq_03 id by name so only that one stream is swapped.
        val broken = app.resources.getIdentifier("faq_03", "raw", app.packageName)
        @Suppress("DEPRECATION")
        val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            // Every other raw resource opens normally; this one returns text with no heading line.
            override fun openRawResource(id: Int): InputStream =
                    if (id == broken) "No heading in this file.\n".byteInputStream() else super.openRawResource(id)
        }
        // Planting the debug tree sends Timber's error to android.util.Log, where ShadowLog
        // records it for the check below.
        Timber.plant(Timber.DebugTree())

        val help = launch(resources)

        // The error reaches the main thread ahead of the entries read before it: the list stays empty.
        assertEquals(emptyList<String>(), rows(help).map { it.title() })
        assertFalse(help.isFinishing)
        assertTrue(ShadowLog.getLogs().any { it.msg.orEmpty().startsWith("error loading faq entries") && it.type == Log.ERROR })
    }

    @Test
    fun rowButtonOpensTheFaqAsHtml() {
        val help = launch()
        // Row 1 holds the second title, so its page must contain that heading as an h2.
        rows(help)[1].findViewById<View>(R.id.button).performClick()

        val intent = shadowOf(help).nextStartedActivity
        assertEquals(MarkdownActivity::class.java.name, intent.component!!.className)
        val markdown = Robolectric.buildActivity(MarkdownActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // The data begins with a link to the asset stylesheet and holds the Markdown rendered as
        // HTML.
        val page = shadowOf(markdown.findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL
        assertTrue(page.data.startsWith("<link rel='stylesheet' type='text/css' href='file:///android_asset/markdown.css'/>"))
        assertTrue(page.data.contains("<h2>How do I lock or unlock an app?</h2>"))
        assertTrue(page.data.contains("<li>Open App Lock and enter your master password.</li>"))
        assertEquals("text/html", page.mimeType)

        // The home (up) item finishes the screen.
        shadowOf(markdown).clickMenuItem(android.R.id.home)
        assertTrue(markdown.isFinishing)
    }

    @Test
    fun contactSupportWithoutEmailAppShowsToast() {
        val help = launch()
        help.findViewById<View>(R.id.contact_support).performClick()

        // Nothing in the package manager handles the mailto intent, so no activity starts and a
        // toast explains why.
        assertNull(shadowOf(help).nextStartedActivity)
        assertEquals(help.getString(R.string.error_no_email_clients), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun contactSupportOpensEmailAppToSupportAddress() {
        val context: Context = RuntimeEnvironment.getApplication()
        val mail = ComponentName("com.example.mail", "com.example.mail.Compose")
        // The filter needs ACTION_SENDTO, CATEGORY_DEFAULT and the mailto scheme; an implicit
        // startActivity only resolves to activities that declare the default category.
        shadowOf(context.packageManager).addActivityIfNotPresent(mail)
        shadowOf(context.packageManager).addIntentFilterForActivity(mail,
                IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })

        val help = launch()
        help.findViewById<View>(R.id.contact_support).performClick()

        val intent = shadowOf(help).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        // The recipient goes in EXTRA_EMAIL, while the mailto URI itself carries no address.
        assertEquals("mailto:", intent.dataString)
        assertEquals(listOf("help@mail.example"), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
