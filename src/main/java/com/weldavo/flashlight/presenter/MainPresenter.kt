/*
 * Drives the flashlight screen: it turns the camera torch on and off and sets the strobe speed. On
 * devices without a flash, it falls back to lighting the screen. initialize must run first,
 * because it records hasFlash and the screen brightness that the other methods rely on.
 * turnOnTorchAsync opens the camera on a worker thread. stopFlashlight, turnOffTorch and the flash
 * thread methods release it again. A shared StrobeRunner is started on its own thread. Its
 * isRunning flag decides whether screen-light changes reach the view.
 */
package com.weldavo.flashlight.presenter

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.provider.Settings
import com.weldavo.flashlight.controller.flashlight.StrobeRunner
import com.weldavo.flashlight.controller.flashlight.UnsupportedTorchFlashThread
import com.weldavo.flashlight.util.LogUtils

@Suppress("DEPRECATION")
class MainPresenter(private val activity: Activity, mvpView: MainMvpView) : BasePresenter<MainMvpView>(mvpView) {

    // true if the device has flash
    private var hasFlash: Boolean = false
    private var brightness: Int = 0

    private val strobeRunner: StrobeRunner = StrobeRunner()

    // this is the camera variable
    private var camera: Camera? = null
    private var flashThread: UnsupportedTorchFlashThread? = null

    /**
     * Maps a 0–100 slider level to a strobe interval; higher levels give shorter delays. For
     * example, 75 falls in the >70 band and gives 7, 95 gives 3, and 0 or below gives 0.
     */
    private fun calculateStrobeDelay(strobeLevel: Int): Int {
        var delay = 60
        if (strobeLevel > 90) {
            delay = 3
        } else if (strobeLevel > 80) {
            delay = 5
        } else if (strobeLevel > 70) {
            delay = 7
        } else if (strobeLevel > 60) {
            delay = 9
        } else if (strobeLevel > 50) {
            delay = 10
        } else if (strobeLevel > 40) {
            delay = 12
        } else if (strobeLevel > 30) {
            delay = 14
        } else if (strobeLevel > 20) {
            delay = 30
        } else if (strobeLevel > 10) {
            delay = 50
        } else if (strobeLevel > 0) {
            delay = 60
        } else {
            delay = 0
        }

        return delay
    }

    /**
     * Synchronized with stopFlashThread, so at most one flash thread exists. A call while one is
     * held does nothing.
     */
    @Synchronized
    private fun startFlashThread() {
        if (flashThread == null) {
            LogUtils.logText("DoScan.startthread")
            // A null camera throws here; when this is reached from turnOnTorch, the exception
            // lands in its catch, which releases the camera.
            flashThread = UnsupportedTorchFlashThread(camera ?: throw NullPointerException())
            flashThread?.start()
        }
    }

    @Synchronized
    private fun stopFlashThread() {
        LogUtils.logText("DoScan.stopthread")
        flashThread?.requestStop()
        // Dropping the reference lets the next startFlashThread create a fresh thread.
        flashThread = null
    }

    /**
     * Show result of turning off flashlight
     */
    private fun notifyBrightness() {
        // While the strobe runs, the screen is left alone, so stopping the torch does not restore
        // brightness mid-strobe.
        if (!strobeRunner.isRunning) {
            view?.restoreScreen(brightness)
        }
    }

    /**
     * Turn off the flashlight
     */
    private fun stopFlashlight() {
        // On devices without flash, only the screen fallback is undone. Otherwise the flash thread
        // is stopped before the camera is released.
        try {
            if (!hasFlash) {
                notifyBrightness()
                return
            }
            stopFlashThread()
            if (activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                turnOffTorch()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }

    private fun notifyScreenLight() {
        if (!strobeRunner.isRunning) {
            view?.showScreenLight()
        }
    }

    /**
     * Turn on the flashlight
     */
    private fun turnOnTorch() {
        try {
            if (!hasFlash) {
                // turnOnTorch runs on a worker thread via turnOnTorchAsync, so view changes are
                // posted to the UI thread.
                activity.runOnUiThread { notifyScreenLight() }
                return
            }
            camera = Camera.open()

            if (camera != null) {

                val params: Camera.Parameters = camera!!.parameters
                val flashModes = params.supportedFlashModes
                if (flashModes != null) {
                    for (flashMode in flashModes) {
                        LogUtils.logMessage("--- FLASH --$flashMode")
                    }
                }

                // check the modes
                if (flashModes!!.contains(Camera.Parameters.FLASH_MODE_TORCH)) {

                    // now we have a torch!!

                    // Set the parameters and turn on the torch
                    params.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                    camera?.parameters = params
                    // A throwaway SurfaceTexture gives startPreview a target without any visible
                    // surface.
                    camera?.setPreviewTexture(SurfaceTexture(0))
                    camera?.startPreview()
                } else {
                    // turn on flash using an empty onAutofocus callback
                    params.flashMode = Camera.Parameters.FLASH_MODE_ON
                    camera?.parameters = params
                    camera?.startPreview()
                    camera?.autoFocus { _, _ -> }

                    startFlashThread()
                }
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
            // Any failure while opening or configuring releases the camera and nulls it, so a
            // later turnOnTorch can open it again.
            e.printStackTrace()
            try {
                if (camera != null) {
                    camera?.release()
                    camera = null
                }
            } catch (e1: Exception) {
                LogUtils.logMessage("BSF torchError releasing camera")
            }

        }

    }

    fun setStrobeFrequency(progress: Int) {
        if (progress > 0) {
            // Positive slider values go through calculateStrobeDelay; zero or negative values set
            // the interval to 0 directly.
            strobeRunner.interval = calculateStrobeDelay(progress)
        } else {
            strobeRunner.interval = 0
        }
    }

    fun initialize() {
        try {
            // The current system brightness is saved so notifyBrightness can give it back to the
            // view when the screen light ends.
            this.brightness = Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }

        // first check whether device has flash
        hasFlash = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
        if (!hasFlash) {
            view?.hideStrobeControls()
        }
    }

    fun turnOffTorch() {
        try {
            // Each step is null-safe, so calling this with no open camera does nothing; camera is
            // nulled so turnOnTorch opens a fresh one.
            camera?.stopPreview()
            camera?.setPreviewCallback(null)
            camera?.release()
            camera = null

            LogUtils.logMessage("turn off")
        } catch (e:Exception){
            e.printStackTrace()
        }
    }

    fun startStrobe() {
        // Every call starts a new thread on the same runner instance.
        Thread(strobeRunner).start()
    }

    fun toggleStrobe() {
        // When the strobe is running, it is stopped; otherwise the steady flashlight is turned
        // off.
        if (strobeRunner.isRunning) {
            strobeRunner.stop()
        } else {
            stopFlashlight()
        }
    }

    fun turnOnTorchAsync() {
        // Camera.open and its setup run off the calling thread.
        Thread {
            turnOnTorch()
        }.start()
    }
}
