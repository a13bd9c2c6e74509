// Stand-in for Retrofit 2's GsonConverterFactory under its mangled name d.b.a.a_2.
package d.b.a

import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

object a_2 {
    fun a(): Converter.Factory = GsonConverterFactory.create()
}
