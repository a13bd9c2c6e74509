// Stand-in for Retrofit 2's retrofit2.Retrofit and its Builder under their mangled names f.l and f.l.a_2 (also written d.n): hands on to retrofit2.Retrofit.
package f

import okhttp3.OkHttpClient
import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.Retrofit

class l private constructor(private val retrofit: Retrofit) {
    fun <T> a(service: Class<T>): T = retrofit.create(service)

    class a_2 {
        private val builder = Retrofit.Builder()

        fun a(baseUrl: String) = apply { builder.baseUrl(baseUrl) }
        fun a(client: OkHttpClient) = apply { builder.client(client) }
        fun a(factory: Converter.Factory) = apply { builder.addConverterFactory(factory) }
        fun a(factory: CallAdapter.Factory) = apply { builder.addCallAdapterFactory(factory) }
        fun a() = l(builder.build())
    }
}
