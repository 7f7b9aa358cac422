/*
 * Runs MusicStrobeActivity with a fake microphone whose every byte equals loudness, and checks how
 * the graph, its threshold line, the time bar and the torch follow that sound. setUp grants camera
 * and microphone, installs the AudioRecord source and builds the activity. tearDown takes the
 * activity through pause, stop and destroy unless a test has already destroyed it. The getters
 * read the chart's threshold line, the time bar and the flash mode of the camera held by the
 * shared StrobeThread. Sampling and the threshold run on the app's own threads, so assertions poll
 * with waitUntil, using longer timeouts where an average has to build up.
 */
package com.weldavo.flashlight.activity

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Camera
import android.media.AudioRecord
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.mikephil.charting.charts.LineChart
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.TimeBar
import com.google.android.material.R as MaterialR
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.weldavo.flashlight.Phone
import com.weldavo.flashlight.R
import com.weldavo.flashlight.controller.musicstrobe.RecordingSampler
import com.weldavo.flashlight.controller.musicstrobe.StrobeThread
import com.weldavo.flashlight.field
import com.weldavo.flashlight.settle
import com.weldavo.flashlight.fragment.MusicLibraryFragment
import com.weldavo.flashlight.fragment.StrobeGraphFragment
import com.weldavo.flashlight.util.SharedPreferencesUtils
import com.weldavo.flashlight.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MusicStrobeActivityTest {

    /** The loudness that the microphone hears: every byte of a read has this value. */
    @Volatile
    private var loudness: Byte = 0
    private lateinit var controller: ActivityController<MusicStrobeActivity>
    private val activity get() = controller.get()
    private val chart get() = activity.findViewById<LineChart>(R.id.lineChart)
    private val timeBar get() = activity.findViewById<DefaultTimeBar>(R.id.timeBar)
    /**
     * single() throws unless the chart has exactly one limit line, so every read also checks that
     * only one threshold is drawn.
     */
    private val limit get() = chart.axisLeft.limitLines.single().limit
    /**
     * Null when the shared StrobeThread holds no camera, so a "not torch" check also passes once
     * the camera has been released.
     */
    private val torch get() = (StrobeThread.getOrCreateInstance().field("camera") as Camera?)?.parameters?.flashMode

    @Before
    fun setUp() {
        Phone.setUp(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Each read fills the requested range with the current loudness and reports it all as
        // read. A change to loudness therefore reaches the next buffer the recording thread reads.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                audioData.fill(loudness, offsetInBytes, offsetInBytes + sizeInBytes)
                return sizeInBytes
            }
        })
        controller = Robolectric.buildActivity(MusicStrobeActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // Skips the teardown for tests that have already destroyed the activity themselves.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    /**
     * Reads the time bar's private listener collection and calls onScrubMove on each listener, as
     * a drag would, without any touch events.
     */
    private fun scrub(position: Long) {
        @Suppress("UNCHECKED_CAST")
        val listeners = timeBar.field("listeners") as Collection<TimeBar.OnScrubListener>
        listeners.forEach { it.onScrubMove(timeBar, position) }
    }

    private fun menu(id: Int) {
        // Runs the toolbar menu item with this id as if it had been tapped.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    }

    @Test
    fun openingFollowsTheMicrophoneWithTheGraphAndTheTorch() {
        assertNotNull(activity.findFragment(StrobeGraphFragment::class.java))
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN,
            activity.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState)
        // The threshold starts at 32 before any sound has been heard.
        assertEquals(32f, limit)

        loudness = 100
        // The graph's axis grows to the loudest value heard. With the maximum at 100, the time
        // bar's duration is 80.
        waitUntil { chart.axisLeft.axisMaximum == 100f }
        assertEquals(80L, timeBar.field("duration"))
        assertEquals(100f, chart.data.getDataSetByIndex(0).entries.last().`val`)
        // 100 is above the threshold of 32, so the shared strobe thread turns the torch on.
        waitUntil { torch == Camera.Parameters.FLASH_MODE_TORCH }

        // The 2 s average, 100 times 1.02, becomes the threshold, which the same loudness no longer passes.
        waitUntil(7000) { abs(limit - 102f) < 0.01f }
        waitUntil { torch == Camera.Parameters.FLASH_MODE_OFF }

        // A quieter average is above 32, so it lowers the threshold again.
        loudness = 50
        // The average of 50 times 1.02 gives 51.
        waitUntil(7000) { abs(limit - 51f) < 0.01f }
        loudness = 60
        // 60 clears the threshold of 51, so the torch comes back on.
        waitUntil { torch == Camera.Parameters.FLASH_MODE_TORCH }
    }

    @Test
    fun aQuietRoomKeepsTheThresholdAt32() {
        // An average of 20 times 1.02 is 20.4, which is below 32. The line therefore stays at 32
        // after the 2.5 s sleep, which covers more than one 2 s window.
        loudness = 20
        Thread.sleep(2500)
        waitUntil { chart.data.xValCount > 0 }
        assertEquals(32f, limit)
        // 33 is just above the threshold of 32, enough to light the torch.
        loudness = 33
        waitUntil { torch == Camera.Parameters.FLASH_MODE_TORCH }
    }

    @Test
    fun theSharedStrobeThreadSwitchesTheTorchEachTimeItIsStarted() {
        // Destroys the activity first so that no sampler is driving the shared thread. Each start
        // then runs once, and join waits for it to set the flash mode.
        controller.pause().stop().destroy()
        StrobeThread.getOrCreateInstance().setTorchOn(true).apply { start(); join() }
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch)
        StrobeThread.getOrCreateInstance().setTorchOn(false).apply { start(); join() }
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch)
        // Releasing the camera here keeps the shared thread from holding it into the next test.
        StrobeThread.getOrCreateInstance().releaseCamera()
    }

    @Test
    fun manualAdjustHoldsTheThresholdAtTheBar() {
        val button = activity.findViewById<View>(R.id.manualAdjustBtn)
        val text = activity.findViewById<TextView>(R.id.manualAdjustText)
        button.performClick()
        assertEquals(activity.getString(R.string.manual_adjusting), text.text)
        assertEquals(View.VISIBLE, timeBar.visibility)
        // The time bar shows 12 while the line is at 32. After scrub(40) below, the line moves to
        // 60.
        assertEquals(12L, timeBar.field("position"))

        scrub(40)
        assertEquals(60f, limit)
        loudness = 55
        // Waits for several samples at 55, all below the bar's 60, before checking that the torch
        // stayed off.
        waitUntil { chart.data.xValCount > 3 }
        assertTrue(torch != Camera.Parameters.FLASH_MODE_TORCH)
        loudness = 61
        waitUntil { torch == Camera.Parameters.FLASH_MODE_TORCH }
        // The automatic threshold is off: 2 s of loud sound leave the line at the bar.
        Thread.sleep(2200)
        waitUntil { torch == Camera.Parameters.FLASH_MODE_TORCH }
        assertEquals(60f, limit)

        // Leaving manual mode hides the time bar and lets the automatic threshold move the line
        // off 60 again.
        button.performClick()
        assertEquals(activity.getString(R.string.advanced_adjust), text.text)
        assertEquals(View.INVISIBLE, timeBar.visibility)
        waitUntil(3000) { limit != 60f }
    }

    @Test
    fun toolbarClosesTheScreen() {
        // Taps the toolbar's child at index 1, which this test relies on to close the screen.
        activity.findViewById<Toolbar>(R.id.toolbar).getChildAt(1).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun matchMusicAsksForStorageAndOpensTheLibrary() {
        menu(R.id.action_match_music)
        val request = shadowOf(activity).lastRequestedPermission
        // Matching music asks for storage access first, and opens no library until the answer
        // arrives.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The answer as the system hands it to the fragment that asked.
        val graph = activity.findFragment(StrobeGraphFragment::class.java)
        graph.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { activity.window.decorView.findViewById<TextView>(MaterialR.id.snackbar_text) != null }
        assertEquals(activity.getString(R.string.msg_permission_denied),
            activity.window.decorView.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        // A refusal shows a snackbar and leaves the library closed.
        assertNull(activity.findFragment(MusicLibraryFragment::class.java))

        graph.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil { activity.findFragment(MusicLibraryFragment::class.java)?.isResumed == true }
        // Back pops the library fragment without finishing the activity.
        activity.onBackPressed()
        waitUntil { activity.findFragment(MusicLibraryFragment::class.java) == null }
        assertFalse(activity.isFinishing)

        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // With storage already granted, the same menu item opens the library without asking.
        menu(R.id.action_match_music)
        waitUntil { activity.findFragment(MusicLibraryFragment::class.java)?.isResumed == true }
    }

    @Test
    fun playInBackgroundGoesHome() {
        menu(R.id.action_play_bg)
        // Playing in the background shows a toast and starts the home screen, while the activity
        // itself keeps running.
        assertEquals(activity.getString(R.string.run_background), ShadowToast.getTextOfLatestToast())
        val home = generateSequence { shadowOf(activity).nextStartedActivity }.first()
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backCollapsesThePanelFirstThenLeavesAndCountsExits() {
        val closes = mutableListOf<String>()
        // Records every close broadcast sent on LocalBroadcastManager, so the test can check that
        // the close action is sent exactly once.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { closes.add(intent.action!!) }
        }, IntentFilter("com.weldavo.flashlight.action.close"))
        val panel = activity.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
        panel.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        // The panel animates in computeScroll, so settle plays its frames before and after back is
        // pressed.
        settle(panel)
        activity.onBackPressed()
        settle(panel)
        // The first back only collapses the expanded panel.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.panelState)
        assertFalse(activity.isFinishing)

        val before = SharedPreferencesUtils.getInstance().getInt("back_count")
        activity.onBackPressed()
        // The second back finishes the screen with a slide-out, and adds one to the stored
        // back_count.
        assertTrue(activity.isFinishing)
        assertEquals(R.anim.slide_out_right, shadowOf(activity).pendingTransitionExitAnimationResourceId)
        assertEquals(before + 1, SharedPreferencesUtils.getInstance().getInt("back_count"))

        loudness = 100
        // Turns the torch on so that destroying the screen is seen to release a camera it really
        // holds.
        waitUntil { torch == Camera.Parameters.FLASH_MODE_TORCH }
        // The sampler is taken from the graph fragment's presenter before destroy, while the
        // fragment still exists.
        val sampler = activity.findFragment(StrobeGraphFragment::class.java).field("presenter")!!.field("recordingSampler") as RecordingSampler
        controller.pause().stop().destroy()
        // LocalBroadcastManager delivers on the main looper, so it is idled before the recorded
        // close actions are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("com.weldavo.flashlight.action.close"), closes)
        assertNull(StrobeThread.getOrCreateInstance().field("camera"))
        assertFalse(sampler.isRecording)
        // Destroying the screen stops recording and leaves the sampler's AudioRecord
        // uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, (sampler.field("audioRecord") as AudioRecord).state)
    }
}
