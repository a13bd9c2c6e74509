// Stand-in for Retrofit 2's RxJava 2 call adapter factory under its mangled name d.a.a.h: serves a.b.l<d.m<T>> through retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.
package d.a.a

import io.reactivex.Observable
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class h private constructor(private val real: CallAdapter.Factory) : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != a.b.l::class.java) return null
        val body = getParameterUpperBound(0, getParameterUpperBound(0, returnType as ParameterizedType) as ParameterizedType)
        @Suppress("UNCHECKED_CAST")
        val adapter = real.get(typeOf(Observable::class.java, typeOf(Response::class.java, body)), annotations, retrofit)
                as CallAdapter<Any, Observable<Response<Any>>>
        return object : CallAdapter<Any, a.b.l<d.m<Any>>> {
            override fun responseType() = adapter.responseType()
            override fun adapt(call: Call<Any>) = a.b.l(adapter.adapt(call).map { d.m(it) })
        }
    }

    private fun typeOf(raw: Class<*>, argument: Type) = object : ParameterizedType {
        override fun getRawType() = raw
        override fun getOwnerType(): Type? = null
        override fun getActualTypeArguments() = arrayOf(argument)
    }

    companion object {
        fun a() = h(RxJava2CallAdapterFactory.create())
    }
}
