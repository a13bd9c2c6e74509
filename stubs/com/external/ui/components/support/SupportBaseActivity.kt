// Stand-in for an outside UI components library's base activity: a plain AppCompatActivity.
package com.external.ui.components.support

import android.support.v7.app.AppCompatActivity

open class SupportBaseActivity : AppCompatActivity()
