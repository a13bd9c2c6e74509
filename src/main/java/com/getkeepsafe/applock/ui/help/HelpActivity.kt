/*
 * Shows a list of help topics and a contact-support button. On creation it loads FAQ entries off
 * the main thread and turns each emitted entry into a HelpItem, which is passed to the adapter as
 * soon as it arrives. Each HelpItem later opens MarkdownActivity for its entry. The subscription
 * is composed with BaseActivity's bindToLifecycle().
 */
package com.getkeepsafe.applock.ui.help

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds
import com.getkeepsafe.applock.help.loadFaqEntries
import com.getkeepsafe.applock.ui.base.BaseActivity
import com.getkeepsafe.applock.util2.SupportEmail
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class HelpActivity : BaseActivity() {
    /**
     * Created once for each activity instance and attached to the recycler view before any entries
     * load.
     */
    private val adapter = com.github.ajalt.a.a_2<HelpItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the findViewById casts below, or those lookups return null
        // and the casts throw.
        setContentView(R.layout.activity_help)
        (findViewById(ResourceIds.ViewIds.contact_support) as TextView).setOnClickListener { SupportEmail.sendSupportEmail(this) }
        (findViewById(ResourceIds.ViewIds.recycler_view) as RecyclerView).setHasFixedSize(false)
        (findViewById(ResourceIds.ViewIds.recycler_view) as RecyclerView).layoutManager = LinearLayoutManager(this)
        (findViewById(ResourceIds.ViewIds.recycler_view) as RecyclerView).adapter = adapter

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // Loading runs on the io scheduler, and results come back on the main thread because the
        // adapter touches views. Errors end the stream with no retry, so some topics may already
        // be shown.
        loadFaqEntries(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(
                        { adapter.a(HelpItem(it.title, it.resid, this)) },
                        {
                            // only log when a logging tree is planted
                            if (Timber.treeCount() > 0) {
                                Timber.e(it, "error loading faq entries")
                            }
                        }
                )
    }

    /**
     * Home acts like back, but the return value still comes from super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> { onBackPressed() }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object Companion {
        fun newIntent(context: Context): Intent {
            return Intent(context, HelpActivity::class.java)
        }
    }
}
