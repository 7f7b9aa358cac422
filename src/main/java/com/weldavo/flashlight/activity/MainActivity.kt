/*
 * Runs the flashlight's main screen: a toggle button switches the light on or off, a seek bar
 * picks a steady torch or a strobe speed, and a button opens the music strobe screen. Clicks and
 * seek bar changes go through toggleFlash, startFlash and stopFlash. These play a switch sound,
 * set the button's checked state and hand the light to MainPresenter, which calls back through the
 * MainMvpView methods to change the screen. Camera permission is asked for at launch and again
 * before the controls use it, with request code 1 for the camera and 2 for the music strobe, both
 * handled in onRequestPermissionsResult.
 */
package com.weldavo.flashlight.activity

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.material.snackbar.Snackbar
import com.weldavo.flashlight.R
import com.weldavo.flashlight.controller.AdMobManager
import com.weldavo.flashlight.presenter.MainMvpView
import com.weldavo.flashlight.presenter.MainPresenter
import com.weldavo.flashlight.util.PermissionUtil
import com.weldavo.flashlight.util.ScreenUtils
import com.weldavo.flashlight.util.extension.getColorCompat
import hotchemi.android.rate.AppRate
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ToggleButton

class MainActivity : AppCompatActivity(), MainMvpView {

    companion object {
        /**
         * Request code 1 asks for this set, and code 2 asks for musicPermissions, which adds audio
         * recording to the camera.
         */
        private val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
        private val musicPermissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }
    private lateinit var presenter: MainPresenter
    /**
     * Each view property is a getter, so every read runs findViewById again, and they work only
     * after setContentView in onCreate.
     */
    private val mainLayout: LinearLayout get() = findViewById(R.id.mainLayout)
    private val startLayout: FrameLayout get() = findViewById(R.id.startLayout)
    private val startBtn: ToggleButton get() = findViewById(R.id.startBtn)
    private val seekBarLayout: LinearLayout get() = findViewById(R.id.seekBarLayout)
    private val seekBar: SeekBar get() = findViewById(R.id.seekBar)
    private val strobeMusicBtn: Button get() = findViewById(R.id.strobeMusicBtn)
    private val bannerView: FrameLayout get() = findViewById(R.id.bannerView)

    private var adMobManager: AdMobManager? = null
    /**
     * Counts switch-offs made with the toggle button; whether it is odd decides when an
     * interstitial is shown.
     */
    private var toggleCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Rating prompt: it can appear from install day zero after three launches and reminds
        // after one day; monitor records this launch before the dialog check below.
        AppRate.with(this).apply {
            this.setInstallDays(0)
            this.setLaunchTimes(3)
            this.setRemindInterval(1)
            this.setDebug(false)
        }.monitor()

        AppRate.showRateDialogIfMeetsConditions(this)
        if (!PermissionUtil.hasPermissions(this, *cameraPermissions)) {
            ActivityCompat.requestPermissions(this, cameraPermissions, 1)
        }
        // Handle UI event listeners
        setupListeners()

        initAds()

        // This runs after setupListeners, which is fine because the listener lambdas read
        // presenter only when an event fires, not when they are registered.
        presenter = MainPresenter(this, this)
        presenter.initialize()
    }

    override fun onDestroy() {
        // Frees the banner, then turns the light off through stopFlash, which also unchecks the
        // button.
        adMobManager?.destroyBanner()
        super.onDestroy()
        stopFlash()
    }

    /**
     * Code 1 only reports the camera result in a Snackbar. Code 2 opens the music strobe when
     * every requested permission was granted, the same as openMusicStrobe's direct path. Any other
     * code goes to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> if (PermissionUtil.allGranted(grantResults)) {
                Snackbar.make(mainLayout, R.string.camera_access_granted, Snackbar.LENGTH_SHORT).show()
            } else {
                Snackbar.make(mainLayout, R.string.camera_access_required, Snackbar.LENGTH_SHORT).show()
            }
            2 -> if (PermissionUtil.allGranted(grantResults)) {
                startActivity(Intent(this, MusicStrobeActivity::class.java))
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                stopFlash()
            } else {
                Snackbar.make(mainLayout, R.string.camera_access_required, Snackbar.LENGTH_SHORT).show()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }

    /**
     * MainMvpView callback that sets the background drawable and applies the given brightness; if
     * either step throws, the start button is disabled and a Toast is shown.
     */
    override fun restoreScreen(brightness: Int) {
        try {
            mainLayout.setBackgroundResource(2131165375)
            ScreenUtils.setScreenBrightness(this, brightness)
        } catch (e: Exception) {
            e.printStackTrace()
            startBtn.isEnabled = false
            Toast.makeText(this, "Error connecting to camera flash.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * MainMvpView callback that removes the strobe speed bar and the music strobe button from the
     * layout.
     */
    override fun hideStrobeControls() {
        seekBarLayout.visibility = View.GONE
        strobeMusicBtn.visibility = View.GONE
    }

    /**
     * MainMvpView callback that keeps the screen awake, fills the layout with a colour and sets
     * brightness to 100, failing the same way as restoreScreen.
     */
    override fun showScreenLight() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            mainLayout.setBackgroundColor(getColorCompat(2131034643))
            ScreenUtils.setScreenBrightness(this, 100)
        } catch (e: Exception) {
            e.printStackTrace()
            startBtn.isEnabled = false
            Toast.makeText(this, "Error connecting to camera flash.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * One AdMobManager serves both the banner in bannerView and the interstitial preloaded here
     * for toggleFlash.
     */
    private fun initAds() {
        adMobManager = AdMobManager(this)
        adMobManager?.addBanner(bannerView)
        adMobManager?.loadInterstitial()
    }

    private fun setupListeners() {
        startBtn.setOnClickListener { toggleFlash() }
        strobeMusicBtn.setOnClickListener { openMusicStrobe() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Without camera permission, a drag by the user shows a Snackbar that can ask again,
            // while changes made in code fall through to the else branch. Otherwise a stopped
            // light is started or a running one is restarted, and then the progress is passed on
            // as the strobe frequency.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!PermissionUtil.hasPermissions(this@MainActivity, *cameraPermissions) && fromUser) {
                    showPermissionSnackbar()
                } else {
                    if (!startBtn.isChecked) {
                        startFlash()
                    } else {
                        // Restart the strobe so the new speed takes effect
                        presenter.toggleStrobe()
                        presenter.startStrobe()
                    }
                    presenter.setStrobeFrequency(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    /**
     * With both permissions held, moves to MusicStrobeActivity with a slide transition and turns
     * the light off; otherwise asks with code 2, and onRequestPermissionsResult does the same on
     * success.
     */
    private fun openMusicStrobe() {
        if (!PermissionUtil.hasPermissions(this, *musicPermissions)) {
            ActivityCompat.requestPermissions(this, musicPermissions, 2)
        } else {
            startActivity(Intent(this, MusicStrobeActivity::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            stopFlash()
        }
    }

    /**
     * By the time this runs, the click has already flipped the checked state, so checked means
     * switch on and unchecked means switch off. Without camera permission it asks with code 1 and
     * sets the button back to unchecked.
     */
    private fun toggleFlash() {
        if (!PermissionUtil.hasPermissions(this, *cameraPermissions)) {
            ActivityCompat.requestPermissions(this, cameraPermissions, 1)
            startBtn.isChecked = false
        } else {
            if (startBtn.isChecked) {
                startFlash()
            } else {
                playSound(false)
                stopFlash()
                // Show an interstitial on every second switch-off
                if (toggleCount % 2 == 1) {
                    adMobManager?.showInterstitial()
                }
                toggleCount++
            }
        }
    }

    /**
     * Shared by switch-off, onDestroy and both music strobe paths; it unchecks the button first so
     * the button matches the light.
     */
    private fun stopFlash() {
        startBtn.isChecked = false
        startLayout.setBackgroundColor(0)
        presenter.toggleStrobe()
    }

    /**
     * Both the button and the seek bar call this, so it sets the checked state itself instead of
     * relying on a click.
     */
    private fun startFlash() {
        playSound(true)
        startBtn.isChecked = true
        startLayout.setBackgroundResource(2131165405)
        // A progress of zero means a steady light instead of a strobe
        if (seekBar.progress == 0) {
            presenter.turnOnTorchAsync()
        } else {
            presenter.startStrobe()
        }
    }

    /**
     * Stays until dismissed; its action asks for camera permission again with code 1, and
     * onRequestPermissionsResult reports the result.
     */
    private fun showPermissionSnackbar() {
        val snackbar = Snackbar.make(mainLayout, 2131820718, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(2131820710) {
            ActivityCompat.requestPermissions(this, cameraPermissions, 1)
        }
        snackbar.show()
    }

    /**
     * Each call creates a new MediaPlayer that releases itself on completion, so overlapping
     * sounds each keep their own player.
     */
    private fun playSound(on: Boolean) {
        val player: MediaPlayer = if (on) {
            MediaPlayer.create(this, R.raw.light_switch_on)
        } else {
            MediaPlayer.create(this, R.raw.light_switch_off)
        }
        player.setOnCompletionListener { player.release() }
        player.start()
    }

}
