package com.weldavo.flashlight.controller.flashlight

import android.hardware.Camera

/**
 * Blinks the camera flash in torch mode on the thread that runs it until stop() is called; a
 * second run() while one is active returns at once and cancels a pending stop, so stop() followed
 * by run() goes on blinking at the current interval.
 */
class StrobeRunner : Runnable {

    @Volatile
    private var stopRequested = false
    private var running = false

    var interval = 1

    val isRunning: Boolean
        get() = running

    fun stop() {
        stopRequested = true
    }

    override fun run() {
        if (running) {
            stopRequested = false
            return
        }

        stopRequested = false

        running = true

        var camera: Camera? = null
        var turnOnParameter: Camera.Parameters? = null
        var turnOffParameter: Camera.Parameters? = null

        try {
            camera = Camera.open()
            camera!!.startPreview()
            turnOnParameter = camera.parameters
            turnOffParameter = camera.parameters
            turnOnParameter!!.flashMode = Camera.Parameters.FLASH_MODE_TORCH
            turnOffParameter!!.flashMode = Camera.Parameters.FLASH_MODE_OFF
        } catch (e: Exception) {
            e.printStackTrace()
        }

        while (!stopRequested) {
            // If the camera could not be opened the loop spins without sleeping until stop() is
            // called.
            if (camera != null) {
                try {
                    if (interval != 0) {
                        camera.parameters = turnOnParameter
                        // Each half of the cycle lasts interval * 10 ms, so interval 5 gives 50 ms
                        // on and 50 ms off, a 100 ms period.
                        Thread.sleep(interval.toLong() * 10)
                        camera.parameters = turnOffParameter
                        Thread.sleep(interval.toLong() * 10)
                    } else {
                        camera.parameters = turnOnParameter
                    }
                } catch (e: RuntimeException) {
                    stopRequested = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        camera?.release()

        running = false
        stopRequested = false
    }
}
