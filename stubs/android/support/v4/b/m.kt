// Stand-in for the support library's android.support.v4.app.Fragment under its mangled name android.support.v4.b.m.
package android.support.v4.b

typealias m = android.support.v4.app.Fragment
