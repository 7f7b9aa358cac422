package com.weldavo.flashlight

import android.hardware.Camera
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The host's part: gives the Robolectric device what a phone has. */
object Phone {

    /** Data sources that MediaPlayer was given, in order. */
    val played = mutableListOf<String>()

    fun setUp(vararg granted: String, flash: Boolean = true, torch: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash)
        shadowOf(app).grantPermissions(*granted)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 40)
        val camera = Camera.open()
        val parameters = camera.parameters
        if (torch) shadowOf(parameters).setSupportedFlashModes("off", "on", "torch")
        else shadowOf(parameters).setSupportedFlashModes("off", "on")
        camera.parameters = parameters
        camera.release()
        played.clear()
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            played.add(source.toString())
            ShadowMediaPlayer.MediaInfo(100, 0)
        }
    }
}

/** Reads a private field, for state that the app keeps to itself. */
fun Any.field(name: String): Any? {
    var type: Class<*>? = javaClass
    while (type != null) {
        try {
            return type.getDeclaredField(name).apply { isAccessible = true }.get(this)
        } catch (e: NoSuchFieldException) {
            type = type.superclass
        }
    }
    throw NoSuchFieldException(name)
}

/** Runs the main looper until the condition holds, for work the app does on its own threads. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met in $timeoutMs ms")
}

/** Plays a second of frames for a view that animates in computeScroll, as the display's draws would. */
fun settle(view: View) = repeat(60) {
    view.computeScroll()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
}
