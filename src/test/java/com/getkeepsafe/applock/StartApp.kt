/*
 * Boots the real Application under Robolectric, drives one activity to the resumed state and dumps
 * what it shows. start() takes the class name from the activity system property or the launcher
 * intent. It builds the activity, prints the decor view tree depth-first through printTree, and
 * draws the same view into a PNG. The class-level hooks start the local config server before the
 * app runs and stop it afterwards.
 */
package com.getkeepsafe.applock

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.getkeepsafe.applock.switchboard.SwitchboardServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (see README): starts the manifest's launcher activity, or the activity named by
 * -Dactivity=..., through the real Application; prints its view tree and writes target/screen.png.
 * Its name does not end in Test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        private var switchboard: SwitchboardServer? = null

        /** Points the app's experiment config at the stand-in server on this machine. */
        @BeforeClass @JvmStatic
        fun startServers() {
            switchboard = SwitchboardServer().start().also { System.setProperty("switchboard.url", it.url) }
        }

        @AfterClass @JvmStatic
        fun stopServers() {
            switchboard?.stop()
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // A blank -Dactivity counts as unset. With no launcher the name stays null and
        // Class.forName gets an empty string; that fails and produces the message saying the
        // manifest names no launcher.
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() }
                ?: app.packageManager.getLaunchIntentForPackage(app.packageName)?.component?.className
        val type = try {
            @Suppress("UNCHECKED_CAST")
            Class.forName(name ?: "") as Class<out Activity>
        } catch (e: ClassNotFoundException) {
            throw IllegalStateException("Could not start activity ${name ?: "(the manifest names no launcher)"}: it is not in the build", e)
        }
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // decor view is attached and laid out before it is printed and drawn.
        val activity = Robolectric.buildActivity(type).setup().get()
        val root = activity.window.decorView
        println("Started ${type.name}")
        printTree(root, "")
        // createBitmap rejects a zero width or height, so an unmeasured 0x0 decor view yields a
        // 1x1 image instead of an exception.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Both paths are relative to the working directory of the run.
        File("target").mkdirs()
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/screen.png")
    }

    private fun printTree(view: View, indent: String) {
        // Views with no id (NO_ID is -1) print no id. Ids without a resource entry, such as
        // generated ones, print as their number.
        val id = if (view.id > 0) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "${view.id}" } else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val visibility = when (view.visibility) { View.VISIBLE -> "visible"; View.INVISIBLE -> "invisible"; else -> "gone" }
        // Example output line: TextView #title "Hello" visible, with disabled appended for
        // disabled views; each child is indented two more spaces.
        println("$indent${view.javaClass.simpleName}${if (id.isEmpty()) "" else " #$id"}$text $visibility${if (view.isEnabled) "" else " disabled"}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
    }
}
