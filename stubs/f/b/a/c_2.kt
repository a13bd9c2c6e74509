// Stand-in for Retrofit 2's ScalarsConverterFactory under its mangled name f.b.a.c_2.
package f.b.a

import retrofit2.Converter
import retrofit2.converter.scalars.ScalarsConverterFactory

object c_2 {
    fun a(): Converter.Factory = ScalarsConverterFactory.create()
}
