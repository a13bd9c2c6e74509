// Stand-in for the support library's AppCompatActivity under its mangled name android.support.v7.app.c_2.
package android.support.v7.app

typealias c_2 = AppCompatActivity
