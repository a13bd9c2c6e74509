// Stand-in for the support library's android.support.v4.app.FragmentManager under its mangled name android.support.v4.b.r.
package android.support.v4.b

typealias r = android.support.v4.app.FragmentManager
