/*
 * Starts the app from its launch intent under Robolectric, follows the activity the splash starts,
 * then draws the intro window's decor view into a bitmap and writes it out as a PNG.
 */
package com.zallevio.eatsters

import android.graphics.Bitmap
import android.graphics.Canvas
import com.zallevio.eatsters.activities.IntroActivity
import com.zallevio.eatsters.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: the launcher activity of the manifest, opened as Android opens it, routes a first
 * start to the intro. The first screen is saved as target/screenshots/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {
    @Test
    fun launcherOpensTheIntroOnFirstStartAndShowsIt() {
        // Resolved from the manifest's launcher entry; null here means there is no launcher
        // activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = start(SplashActivity::class.java, launch)
        // The splash only routes, so it has called finish by the end of setup.
        assertTrue(splash.isFinishing)
        val intro = next(splash, IntroActivity::class.java)
        idle()

        val decor = intro.window.decorView
        // After idle the decor has its laid-out size; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File("target/screenshots/first-screen.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        println("first screen ${decor.width}x${decor.height} saved to ${out.absolutePath}")
    }
}
