// Stand-in for Retrofit 2's RxJava call adapter factory under its mangled name f.a.a.e_2: serves g.d_2<f.k<T>> through retrofit2.adapter.rxjava.RxJavaCallAdapterFactory.
package f.a.a

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Observable
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class e_2 private constructor(private val real: CallAdapter.Factory) : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != g.d_2::class.java) return null
        val body = getParameterUpperBound(0, getParameterUpperBound(0, returnType as ParameterizedType) as ParameterizedType)
        @Suppress("UNCHECKED_CAST")
        val adapter = real.get(typeOf(Observable::class.java, typeOf(Response::class.java, body)), annotations, retrofit)
                as CallAdapter<Any, Observable<Response<Any>>>
        return object : CallAdapter<Any, g.d_2<f.k<Any>>> {
            override fun responseType() = adapter.responseType()
            override fun adapt(call: Call<Any>) = g.d_2(adapter.adapt(call).map { f.k(it) })
        }
    }

    private fun typeOf(raw: Class<*>, argument: Type) = object : ParameterizedType {
        override fun getRawType() = raw
        override fun getOwnerType(): Type? = null
        override fun getActualTypeArguments() = arrayOf(argument)
    }

    companion object {
        fun a() = e_2(RxJavaCallAdapterFactory.create())
    }
}
