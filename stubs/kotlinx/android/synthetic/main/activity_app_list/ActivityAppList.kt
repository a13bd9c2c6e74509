// Stands in for the Gradle-only generated code of kotlinx.android.synthetic for layout activity_app_list:
// the views AppListActivity uses, each a findViewById on the layout aapt compiled.
package kotlinx.android.synthetic.main.activity_app_list

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.views.CircleRevealFrameLayout

/**
 * Each read calls findViewById again, unlike kotlinx.android.synthetic, which caches each view per
 * activity after its first lookup.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tab_layout: TabLayout get() = findViewById(R.id.tab_layout)
val Activity.viewpager: ViewPager get() = findViewById(R.id.viewpager)
val Activity.search_layout: CircleRevealFrameLayout get() = findViewById(R.id.search_layout)
val Activity.search_text: EditText get() = findViewById(R.id.search_text)
val Activity.search_clear: View get() = findViewById(R.id.search_clear)
val Activity.search_close: View get() = findViewById(R.id.search_close)
val Activity.disabled_view: View get() = findViewById(R.id.disabled_view)
val Activity.enable: View get() = findViewById(R.id.enable)
val Activity.shadow_scrim: View get() = findViewById(R.id.shadow_scrim)
