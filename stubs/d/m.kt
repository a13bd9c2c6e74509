// Stand-in for Retrofit 2's retrofit2.Response under its mangled name d.m: a(), b(), d(), e() hand on to code(), message(), isSuccessful(), body().
package d

import retrofit2.Response

class m<T>(private val response: Response<T>) {
    fun a(): Int = response.code()
    fun b(): String = response.message()
    fun d(): Boolean = response.isSuccessful
    fun e(): T? = response.body()
}
