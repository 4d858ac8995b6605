package com.prileno.retailer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.prileno.retailer.stub.RetailerStubBackend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README: `mvn test -Dtest=StartApp`), not a test: does what the host does to
 * run the app here. It starts the stubs/ backend on 127.0.0.1, points the app's custom base URL
 * setting at it, launches MainActivity under Robolectric and writes a screenshot of the first
 * screen to target/start-screen.png. No data, no clicks.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val backend = RetailerStubBackend().apply { start() }
        try {
            DigiParchiRetailerApp.instance.sessionManager.setCustomBaseUrl(backend.baseUrl)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            val file = File("target/start-screen.png")
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("App started against ${backend.baseUrl}; screen written to ${file.absolutePath}")
        } finally {
            backend.stop()
        }
    }
}
