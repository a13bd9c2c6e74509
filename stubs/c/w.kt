// Stand-in for OkHttp 3's okhttp3.OkHttpClient under its mangled name c.w.
package c

typealias w = okhttp3.OkHttpClient
