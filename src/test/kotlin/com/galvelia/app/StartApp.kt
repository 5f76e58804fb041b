/*
 * Draws the launched home activity's whole window into a bitmap and saves it as a PNG; native
 * graphics mode makes that drawing produce real pixels.
 */
package com.galvelia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity under Robolectric, the app's host here, against the vendor API stand-in
 * on 127.0.0.1; the screen is saved as target/start.png. Not part of the test run (see README).
 */
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        launchHome().onActivity { activity ->
            val screen = activity.window.decorView
            // Sized to the decor view after layout, so the image covers exactly the window.
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
