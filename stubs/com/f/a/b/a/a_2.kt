// Stand-in for RxLifecycle 1's support RxAppCompatActivity under its mangled name com.f.a.b.a.a_2: adds f(), the support action bar.
package com.f.a.b.a

import android.support.v7.app.ActionBar
import com.trello.rxlifecycle.components.support.RxAppCompatActivity

abstract class a_2 : RxAppCompatActivity() {
    fun f(): ActionBar? = supportActionBar
}
