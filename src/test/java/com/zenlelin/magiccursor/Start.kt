/*
 * Launches the app's launcher activity under Robolectric on the configured screen, draws its decor
 * view into a bitmap saved as a PNG, and prints every visible text. launch hands the root view to
 * texts, which walks the tree depth-first.
 */
package com.zenlelin.magiccursor

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * README's start, not part of the default test run: opens the app the way Android's launcher
 * does, saves the screen to target/start.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @Test fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test when the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through to resumed and visible, so the decor view has a
        // laid-out, nonzero size for the bitmap.
        val screen = Robolectric.buildActivity(cls, intent).setup().get().window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        // The path is relative to the working directory, and the target directory must already
        // exist.
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${cls.simpleName}; screen saved to target/start.png")
        texts(screen)
    }

    private fun texts(v: View) {
        // A hidden group is skipped together with all its children.
        if (v.visibility != View.VISIBLE) return
        // Empty text falls back to the hint, then to an empty string, so a blank field still
        // prints a line.
        if (v is TextView) println("  " + (v.text.ifEmpty { v.hint ?: "" }))
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
    }
}
