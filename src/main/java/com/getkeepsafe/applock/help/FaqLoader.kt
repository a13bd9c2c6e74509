package com.getkeepsafe.applock.help

import android.content.Context
import android.support.annotation.RawRes
import com.getkeepsafe.applock.util.formatPadded
import rx.Observable
import rx.Single
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Takes the text after the first "##" marker; MULTILINE lets $ match at each line end.
 */
private val TITLE_PATTERN = Regex("##\\s*(.+)$", RegexOption.MULTILINE)
/**
 * faq_01 through faq_10; names with no resource are skipped.
 */
private val RESOURCE_NAMES = (1..10).map { "faq_${it.formatPadded(2)}" }.toTypedArray()

fun loadFaqEntries(context: Context,
                   vararg names: String = RESOURCE_NAMES): Observable<FaqEntry> {
    // getIdentifier returns 0 for a missing resource, so absent files are dropped rather than
    // failing.
    return Observable.from(names)
            .map { findRawResourceId(context, it) }
            .filter { it != 0 }
            .flatMap { loadFaqEntry(context, it).toObservable() }
}

fun loadFaqEntry(context: Context, @RawRes rawResource: Int): Single<FaqEntry> {
    return Single.fromCallable {
        val text = readRawText(context, rawResource)
        // A file without a "##" heading throws here, and the Single emits that as an error.
        val title = TITLE_PATTERN.find(text)!!.groups[1]!!.value
        FaqEntry(title, text, rawResource)
    }
}

/**
 * Finds the raw resource ID for a raw file with the passed in String filename (without extension)
 */
private fun findRawResourceId(context: Context, filename: String): Int {
    return context.resources.getIdentifier(filename, "raw", context.packageName)
}

/**
 * Returns the raw text from a file given the raw resource id as the parameter
 */
private fun readRawText(context: Context, @RawRes id: Int): String {
    val reader = BufferedReader(InputStreamReader(context.resources.openRawResource(id)))
    val builder = StringBuilder()

    var line = reader.readLine()
    while (line != null) {
        // Lines are rejoined with \n, so the text always ends with a newline.
        builder.append(line).append("\n")
        line = reader.readLine()
    }

    reader.close()
    return builder.toString()
}
