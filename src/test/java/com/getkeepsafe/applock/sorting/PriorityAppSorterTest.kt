/*
 * Checks prioritize, which takes app entries, a cap and a flag, and returns a count paired with a
 * reordered list. Selected packages move to the front and everything else follows in input order.
 * Entries come from app(), which fills in only a package name, and names() reduces results to
 * package names for comparison.
 */
package com.getkeepsafe.applock.sorting

import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.getkeepsafe.applock.ui.main.model.AppInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PriorityAppSorterTest {
    /**
     * Builds an unlocked entry whose activity package and label are both pkg; nothing else is
     * filled in.
     */
    private fun app(pkg: String) = AppInfo(ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg }
    }, false, pkg)

    private fun names(list: List<AppInfo>) = list.map { it.packageName }

    @Test
    fun priorityAppsComeFirstInListOrderUpToTheCap() {
        // With a cap of 2, only the two recognized packages move up, even though chrome comes
        // earlier in the input. The count reports how many moved.
        val (count, list) = prioritize(
                listOf(app("x"), app("com.android.chrome"), app("y"), app("com.whatsapp"), app("com.facebook.orca")),
                2, false)
        assertEquals(2, count)
        assertEquals(listOf("com.whatsapp", "com.facebook.orca", "x", "com.android.chrome", "y"), names(list))
    }

    @Test
    fun settingsAppIsAddedAfterTheCap() {
        // Cap 1 is filled by the first recognized package, and the true flag then places settings
        // right after it, so the count is 2. With the flag false, a lone settings entry is not
        // moved and the count is 0.
        val (count, list) = prioritize(listOf(app("x"), app("com.android.settings"), app("com.whatsapp")), 1, true)
        assertEquals(2, count)
        assertEquals(listOf("com.whatsapp", "com.android.settings", "x"), names(list))
        assertEquals(0, prioritize(listOf(app("com.android.settings")), 0, false).first)
    }

    @Test
    fun duplicatePackagesCollapse() {
        // The input x, y, x gives x, y: the first occurrence keeps its place and the later copy is
        // dropped.
        val (_, list) = prioritize(listOf(app("x"), app("y"), app("x")), 3, false)
        assertEquals(listOf("x", "y"), names(list))
    }
}
