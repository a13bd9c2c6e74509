/*
 * Shows one FAQ entry as HTML. It reads the resource id from the intent extras and loads the entry
 * on the io scheduler. On the main thread it converts the entry's Markdown to HTML with commonmark
 * and loads the result into a WebView, prefixed by an asset stylesheet. Callers should launch it
 * through newIntent, which stores the id under argResId.
 */
package com.getkeepsafe.applock.ui.help

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds
import com.getkeepsafe.applock.help.loadFaqEntry
import com.getkeepsafe.applock.ui.base.BaseActivity
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class MarkdownActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_markdown)

        // Falls back to the saved state bundle when the intent has no extras.
        val args = intent?.extras ?: savedInstanceState

        // Bundle.getInt returns 0 for a missing key, so resId is null only when there is no bundle
        // at all.
        val resId = args?.getInt(argResId)

        if (resId == null) {
            finish()
            return
        }

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        loadFaqEntry(this, resId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val content = """<link rel='stylesheet' type='text/css' href='file:///android_asset/markdown.css'/> ${HtmlRenderer.builder().build().render(Parser.builder().build().parse(it.content))}"""
                    (findViewById(ResourceIds.ViewIds.web_view) as WebView).loadDataWithBaseURL("fake://", content, "text/html", "UTF-8", null)
                }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> { onBackPressed() }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object Companion {
        fun newIntent(context: Context, resId: Int): Intent {
            val intent = Intent(context, MarkdownActivity::class.java)
            intent.putExtra(argResId, resId)
            return intent
        }
    }
}
