package com.galvalia.stk.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (the README's start command runs this): MainActivity opens on the login screen;
 * what it shows is saved to target/app.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test fun startsOnTheLoginScreen() {
        waitText("Log in")
        waitText("User ID")
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/app.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
