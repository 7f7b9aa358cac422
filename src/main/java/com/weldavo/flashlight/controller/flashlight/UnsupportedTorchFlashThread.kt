/*
 * Requests auto-focus on a supplied camera every 500 ms on its own thread until another thread
 * calls requestStop().
 */
package com.weldavo.flashlight.controller.flashlight

import android.hardware.Camera

/**
 * Triggers the camera's auto-focus every 500 ms until a stop is requested.
 */
class UnsupportedTorchFlashThread(private val camera: Camera) : Thread() {
    @Volatile
    private var stopRequested = false

    @Synchronized
    fun requestStop() {
        stopRequested = true
    }

    override fun run() {
        // The flag is volatile, so a stop set from another thread is seen here; an interrupt
        // during the sleep is only logged and the loop goes on.
        while (!stopRequested) {
            try {
                camera.autoFocus { _, _ -> }
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
        if (stopRequested) {
            println("Detected stop")
        }
    }
}
