// Stand-in for the support library's Palette (with its Builder and Swatch) under its mangled name android.support.v7.d.b_2: hands on to android.support.v7.graphics.Palette.
package android.support.v7.d

import android.graphics.Bitmap
import android.support.v7.graphics.Palette

class b_2 private constructor(private val palette: Palette) {
    fun a(): c_2? = palette.dominantSwatch?.let { c_2(it) }

    class a_2(bitmap: Bitmap) {
        private val builder = Palette.Builder(bitmap)

        fun a() = b_2(builder.generate())
    }

    class c_2(private val swatch: Palette.Swatch) {
        fun a(): Int = swatch.rgb
    }
}
