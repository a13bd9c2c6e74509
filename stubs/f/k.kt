// Stand-in for Retrofit 2's retrofit2.Response under its mangled name f.k: a(), c(), d() hand on to code(), isSuccessful(), body().
package f

import retrofit2.Response

class k<T>(private val response: Response<T>) {
    fun a(): Int = response.code()
    fun c(): Boolean = response.isSuccessful
    @Suppress("UNCHECKED_CAST")
    fun d(): T = response.body() as T
}
