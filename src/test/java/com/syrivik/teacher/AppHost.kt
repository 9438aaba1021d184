package com.syrivik.teacher

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Runs the app in its host (README, "Start"); the stand-in API server and the base URL come from StubServerTest. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost : StubServerTest() {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent first, then each started intent in turn, for at most four screens.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        lateinit var front: Activity
        for (step in 1..4) {
            // Stops early when the last screen opened nothing.
            front = Robolectric.buildActivity(Class.forName((intent ?: break).component!!.className) as Class<Activity>, intent).setup().get()
            // the main looper runs, requests cross loopback, until the app opens the next activity or about 3 s pass
            intent = (1..30).firstNotNullOfOrNull {
                // Each round adds 200 ms of looper time and 100 ms of real sleep. Thirty rounds
                // make about 3 s of real waiting and 6 s of looper time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                Thread.sleep(100)
                nextStarted()
            }
        }
        val decor = front.window.decorView
        // A dialog is included only while it is still showing.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        println("[AppHost] ${front.javaClass.name}: " + listOfNotNull(decor, dialog).flatMap { texts(it) }.filter { it.isNotBlank() })

        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).also { decor.draw(it) }
        dialog?.let { // a window of its own, centred over the activity
            // The offset is half the size difference: a 1080 px decor with a 900 px dialog gives
            // 90 px.
            canvas.translate((decor.width - it.width) / 2f, (decor.height - it.height) / 2f)
            it.draw(canvas)
        }
        // in the build directory (target/ by default)
        val png = File(File(javaClass.getResource("/robolectric.properties")!!.toURI()).parentFile.parentFile, "app-host.png")
        // PNG is lossless, so the quality argument has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[AppHost] screen: $png")
    }

    /**
     * Hidden views and everything under them are skipped. Buttons and edit fields count, being
     * TextViews.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
