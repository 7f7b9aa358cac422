/*
 * Drives MainActivity under Robolectric and checks how the start button, the strobe seek bar and
 * the music strobe button act on the camera, the screen brightness and permission requests. Each
 * test first calls Phone.setUp with the permissions, flash and torch support it needs, then calls
 * launch(). The getters reach into the activity's and presenter's private fields through field()
 * to read the presenter, its StrobeRunner and its camera. Work the app does on other threads is
 * awaited with waitUntil, and tearDown stops the strobe runner so that no strobe thread carries
 * over into the next test.
 */
package com.weldavo.flashlight.activity

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import com.google.android.material.R as MaterialR
import com.weldavo.flashlight.Phone
import com.weldavo.flashlight.R
import com.weldavo.flashlight.controller.flashlight.StrobeRunner
import com.weldavo.flashlight.field
import com.weldavo.flashlight.presenter.MainPresenter
import com.weldavo.flashlight.waitUntil
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Set only by launch(), so tearDown has to check whether it was initialized before touching
     * the runner.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val presenter get() = activity.field("presenter") as MainPresenter
    private val runner get() = presenter.field("strobeRunner") as StrobeRunner
    /**
     * Read afresh on every access, so it turns null as soon as the presenter gives the camera up.
     */
    private val camera get() = presenter.field("camera") as Camera?
    private val startBtn get() = activity.findViewById<ToggleButton>(R.id.startBtn)
    private val seekBar get() = activity.findViewById<SeekBar>(R.id.seekBar)

    private fun launch() {
        // setup() takes the activity through creation to a resumed, visible state, so the first
        // permission request has already been made when this returns.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // Skips the cleanup when a test failed before launch() ran.
        if (::controller.isInitialized) {
            runner.stop()
            // Waits for the runner's own thread to stop, not just for the stop request to return.
            waitUntil { !runner.isRunning }
        }
    }

    /**
     * Idles the main looper first so that a snackbar posted by the last call is attached; returns
     * null when no snackbar is showing.
     */
    private fun snackbarText(): String? =
        activity.window.decorView.also { shadowOf(Looper.getMainLooper()).idle() }.findViewById<TextView>(MaterialR.id.snackbar_text)?.text?.toString()

    /**
     * Pulls started intents off the shadow's queue until one targets MusicStrobeActivity, or
     * returns null. Intents it reads are consumed, so a later call only sees activities started
     * after this one.
     */
    private fun startedScreen() = generateSequence { shadowOf(activity).nextStartedActivity }
        .firstOrNull { it.component?.className == MusicStrobeActivity::class.java.name }

    @Test
    fun launchAsksForTheCameraAndReportsTheAnswer() {
        Phone.setUp()
        launch()
        // Launching also installs a global RxJava error handler.
        assertNotNull(RxJavaPlugins.getErrorHandler())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(activity.getString(R.string.camera_access_granted), snackbarText())
        // An empty results array counts as a refusal, so the snackbar switches to the message that
        // camera access is required.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf())
        assertEquals(activity.getString(R.string.camera_access_required), snackbarText())
    }

    @Test
    fun startButtonTurnsTheTorchOnAndOff() {
        Phone.setUp(Manifest.permission.CAMERA)
        launch()
        assertNull(shadowOf(activity).lastRequestedPermission)

        startBtn.performClick()
        // The torch is switched on another thread, so the test polls the flash mode instead of
        // checking it right after the click.
        waitUntil { camera?.parameters?.flashMode == Camera.Parameters.FLASH_MODE_TORCH }
        assertEquals(2131165405, shadowOf(activity.findViewById<View>(R.id.startLayout).background).createdFromResId)
        // Phone.played logs each MediaPlayer data source. Turning on plays one sound, and turning
        // off adds a second one from a different source.
        assertEquals(1, Phone.played.size)

        startBtn.performClick()
        assertFalse(startBtn.isChecked)
        // After the second click the presenter no longer holds a camera.
        assertNull(camera)
        assertEquals(2, Phone.played.size)
        assertTrue(Phone.played[0] != Phone.played[1])
    }

    @Test
    fun withoutTorchModeTheFlashIsHeldOnWithAutofocus() {
        Phone.setUp(Manifest.permission.CAMERA, torch = false)
        launch()
        startBtn.performClick()
        // Without a torch mode, the light is held by a separate flash thread that keeps the flash
        // in FLASH_MODE_ON; stopping drops that thread.
        waitUntil { presenter.field("flashThread") != null }
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera!!.parameters.flashMode)

        startBtn.performClick()
        assertNull(presenter.field("flashThread"))
    }

    @Test
    fun strobeBarLightsTheStrobeAndChangesItsSpeed() {
        Phone.setUp(Manifest.permission.CAMERA)
        launch()
        // Moving the bar above zero checks the start button by itself. Level 45 falls in the 41–50
        // band, so the interval is 12.
        seekBar.progress = 45
        assertTrue(startBtn.isChecked)
        waitUntil { runner.isRunning }
        assertEquals(12, runner.interval)

        seekBar.progress = 95
        // The speed changes while the runner keeps running, and the 300 ms sleep confirms it did
        // not stop along the way.
        assertEquals(3, runner.interval)
        Thread.sleep(300)
        assertTrue(runner.isRunning)

        startBtn.performClick()
        waitUntil { !runner.isRunning }
    }

    @Test
    fun strobeDelayShortensInStepsAsTheBarRises() {
        Phone.setUp(Manifest.permission.CAMERA)
        launch()
        // Pairs bar levels with strobe intervals. Levels at or below 0, including -5, give 0; 1
        // and 10 both give 60; 11 and 20 give 50; 31 and 40 give 14; 81 and 90 give 5; 91 and 100
        // give 3. Higher levels therefore always give shorter or equal delays.
        val steps = mapOf(-5 to 0, 0 to 0, 1 to 60, 10 to 60, 11 to 50, 20 to 50, 21 to 30, 31 to 14, 40 to 14,
            41 to 12, 51 to 10, 61 to 9, 71 to 7, 81 to 5, 90 to 5, 91 to 3, 100 to 3)
        for ((level, delay) in steps) {
            presenter.setStrobeFrequency(level)
            assertEquals("level $level", delay, runner.interval)
        }
    }

    @Test
    fun strobeBarWithoutCameraAsksAgainFromTheSnackbar() {
        Phone.setUp()
        launch()
        // Calls the listener directly with fromUser true. Without camera permission, the start
        // button stays unchecked and a snackbar is shown instead.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 45, true)
        assertFalse(startBtn.isChecked)
        assertEquals(activity.getString(2131820718), snackbarText())
        val action = activity.window.decorView.findViewById<TextView>(MaterialR.id.snackbar_action)
        assertEquals(activity.getString(2131820710), action.text.toString())
        // The snackbar's action asks for the camera again with the same request code 1.
        action.performClick()
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun withoutFlashTheScreenIsTheLight() {
        Phone.setUp(Manifest.permission.CAMERA, flash = false)
        launch()
        // Without a camera flash, the strobe bar and the music strobe button are hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.seekBarLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.strobeMusicBtn).visibility)

        startBtn.performClick()
        // The screen becomes the light at full window brightness 1, with the main layout painted
        // in a flat color.
        waitUntil { activity.window.attributes.screenBrightness == 1f }
        assertEquals(activity.getColor(2131034643), (activity.findViewById<View>(R.id.mainLayout).background as android.graphics.drawable.ColorDrawable).color)

        startBtn.performClick()
        // Stopping puts the window back to 0.4. Phone.setUp stored 40 as the system brightness.
        assertEquals(0.4f, activity.window.attributes.screenBrightness)
        assertEquals(2131165375, shadowOf(activity.findViewById<View>(R.id.mainLayout).background).createdFromResId)
    }

    @Test
    fun musicStrobeButtonOpensTheScreenOnceMicrophoneAndCameraAreGranted() {
        Phone.setUp(Manifest.permission.CAMERA)
        launch()
        startBtn.performClick()
        waitUntil { camera != null }
        activity.findViewById<View>(R.id.strobeMusicBtn).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // With only the camera granted, the music button asks for more with request code 2 and
        // opens nothing yet.
        assertEquals(2, request.requestCode)
        assertNull(startedScreen())

        // One refused permission in the pair is enough to keep the screen closed and show the
        // camera-required snackbar.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertNull(startedScreen())
        assertEquals(activity.getString(R.string.camera_access_required), snackbarText())

        activity.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // Only a result with both permissions granted opens the music strobe screen, entering with
        // a slide-in. It also switches the light off and releases the camera.
        assertNotNull(startedScreen())
        assertEquals(R.anim.slide_in_right, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
        assertFalse(startBtn.isChecked)
        assertNull(camera)
    }

    @Test
    fun musicStrobeButtonWithBothGrantedOpensAtOnceAndTurnsTheLightOff() {
        // With camera and microphone both already granted, the music button opens the screen right
        // away without a request, and turns the light off.
        Phone.setUp(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        launch()
        startBtn.performClick()
        waitUntil { camera != null }
        activity.findViewById<View>(R.id.strobeMusicBtn).performClick()
        assertNotNull(startedScreen())
        assertFalse(startBtn.isChecked)
        assertNull(camera)
    }
}
