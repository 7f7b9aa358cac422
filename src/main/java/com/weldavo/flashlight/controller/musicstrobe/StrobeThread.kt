package com.weldavo.flashlight.controller.musicstrobe

import android.hardware.Camera
import com.weldavo.flashlight.util.LogUtils

/**
 * Opens the camera once and sets its torch to the torchOn flag each time run() executes.
 */
class StrobeThread : Thread() {

    private var camera: Camera? = null
    private var parameters: Camera.Parameters? = null
    private var torchOn = false

    /**
     * Returns this so the flag can be set and the thread started in one chain.
     */
    fun setTorchOn(torchOn: Boolean): StrobeThread {
        this.torchOn = torchOn
        return this
    }

    fun releaseCamera() {
        if (camera != null) {
            camera?.stopPreview()
            camera?.setPreviewCallback(null)
            camera?.release()
            camera = null
            LogUtils.logMessage("turn off")
        }
    }

    override fun run() {
        super.run()
        try {
            if (camera == null) {
                camera = Camera.open()

                camera?.startPreview()
            }

            applyTorch(torchOn)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun applyTorch(on: Boolean) {
        if (on) {
            turnOnTorch()
        } else {
            turnOffTorch()
        }
    }

    private fun turnOffTorch() {
        if (camera != null) {
            parameters = camera?.parameters
            // Parameters are written only when the torch is actually on, avoiding a needless
            // camera update.
            if (parameters?.flashMode == Camera.Parameters.FLASH_MODE_TORCH) {
                parameters?.flashMode = Camera.Parameters.FLASH_MODE_OFF
                camera?.parameters = parameters
            }
        }
    }

    private fun turnOnTorch() {
        if (camera != null) {
            parameters = camera?.parameters
            parameters?.flashMode = Camera.Parameters.FLASH_MODE_TORCH
            camera?.parameters = parameters
        }
    }

    companion object {
        private var instance: StrobeThread? = null

        /**
         * Lazily creates one shared instance; the check is not synchronized, so concurrent callers
         * may create two. A Thread can be started only once, so once the shared instance has been
         * started, it is replaced by a new one that takes over its camera when it finishes.
         */
        fun getOrCreateInstance(): StrobeThread {
            val previous = instance
            if (previous?.state != State.NEW) {
                previous?.join()
                instance = StrobeThread().also { it.camera = previous?.camera }
            }

            return instance!!
        }
    }
}
