// Stand-in for an outside core library's OkHttp 3 interceptor: signs every request it passes and sends
// the signature in the X-Signature header. The signed bytes are "METHOD\n/path?query\n" followed by the
// request body when signBody is set.
package com.getkeepsafe.core.common.network.interceptor

import com.getkeepsafe.core.common.network.signing.RequestSigner
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

class RequestSigningInterceptor(private val signer: RequestSigner, private val signBody: Boolean) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url()
        val data = Buffer().writeUtf8("${request.method()}\n${url.encodedPath()}")
        url.encodedQuery()?.let { data.writeUtf8("?$it") }
        data.writeUtf8("\n")
        if (signBody) request.body()?.writeTo(data)
        return chain.proceed(request.newBuilder().header("X-Signature", signer.sign(data.readByteArray())).build())
    }
}
