// Stand-in for Fabric (not served): starts the kits it is given (here the crash-reporting kit of
// com.b.a, which carries the answers kit) and logs that to logcat.
package a.a.a.a

import android.content.Context
import android.util.Log

object c_2 {
    /** The kits of the last start. */
    var kits: List<Any> = emptyList()
        private set

    /** Starts the kits for the application. */
    @JvmStatic
    fun a(context: Context, vararg kits: Any) {
        // Kits are only kept, not initialized as Fabric.with does; each call replaces them.
        this.kits = kits.toList()
        Log.i("Fabric", "started ${kits.joinToString()} for ${context.packageName}")
    }
}
