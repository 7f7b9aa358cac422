package com.weldavo.flashlight

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host that starts the app here, as a phone's launcher would: Robolectric builds the
 * application class that the manifest names, this gives the device what a phone has, opens the manifest's launcher activity, writes a
 * screenshot of its first screen to target/start.png and prints the texts it shows.
 * Run it with `mvn test -Dtest=AppHost`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Camera and microphone are granted first, so the first screen opens without asking for
        // permission.
        Phone.setUp(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val root = activity.window.decorView
        // setup() has already laid out the decor view, so the bitmap takes its measured width and
        // height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${app.javaClass.name} started ${activity.javaClass.name}; screenshot in target/start.png")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // Views that are hidden or gone are skipped along with their children, so only texts on
        // screen are printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
