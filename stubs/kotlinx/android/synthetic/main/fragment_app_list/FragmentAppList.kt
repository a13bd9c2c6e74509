// Stands in for the Gradle-only generated code of kotlinx.android.synthetic for layout fragment_app_list:
// the views AppListFragment uses, each a findViewById on the layout aapt compiled (the fragment's view).
package kotlinx.android.synthetic.main.fragment_app_list

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import com.getkeepsafe.applock.R

/**
 * Found on every read, unlike kotlinx.android.synthetic, which caches the view until the
 * fragment's view is destroyed.
 */
val Fragment.app_list get() = FragmentViews.find<RecyclerView>(this, R.id.app_list)
val Fragment.empty_image get() = FragmentViews.find<ImageView>(this, R.id.empty_image)
val Fragment.empty_text get() = FragmentViews.find<TextView>(this, R.id.empty_text)
val Fragment.view_flipper get() = FragmentViews.find<ViewFlipper>(this, R.id.view_flipper)
