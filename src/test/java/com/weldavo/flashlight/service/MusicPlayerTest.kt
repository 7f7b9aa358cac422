/*
 * Robolectric tests that drive the music strobe screen and its music service together. Each test
 * writes short WAV songs into the app's Music folder and opens that folder through the toolbar's
 * match-music action and the library list. It then taps a song and plays the system's part:
 * deliverStart starts the service with the intent the app asked for. The test then checks the
 * sliding panel, the queue, the notification or the saved play mode. The player is read by
 * reflection from the ServiceController kept in service, and playlist events from EventBus collect
 * in playlists. tearDown ends whatever service and activity a test left alive.
 */
package com.weldavo.flashlight.service

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Parcel
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.TimeBar
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial
import com.mikepenz.iconics.view.IconicsImageView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.weldavo.flashlight.Phone
import com.weldavo.flashlight.R
import com.weldavo.flashlight.Speaker
import com.weldavo.flashlight.activity.MusicStrobeActivity
import com.weldavo.flashlight.adapter.PlayingListAdapter
import com.weldavo.flashlight.controller.CrashHandler
import com.weldavo.flashlight.entity.Playlist
import com.weldavo.flashlight.event.EventPlayerPlaylist
import com.weldavo.flashlight.field
import com.weldavo.flashlight.fragment.FolderDetailFragment
import com.weldavo.flashlight.fragment.MusicLibraryFragment
import com.weldavo.flashlight.settle
import com.weldavo.flashlight.song
import com.weldavo.flashlight.util.AppPreferences
import com.weldavo.flashlight.waitUntil
import com.weldavo.flashlight.wav
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Speaker::class])
class MusicPlayerTest {

    private lateinit var activity: ActivityController<MusicStrobeActivity>
    /**
     * Null until deliverStart first builds the service; each later start reuses this controller.
     */
    private var service: ServiceController<MusicService>? = null
    private val playlists = mutableListOf<Playlist>()
    private val app get() = activity.get().application
    /**
     * Reads the service's private player by reflection, so it can only be used after deliverStart
     * has run.
     */
    private val player get() = service!!.get().field("player") as SimpleExoPlayer
    private val panel get() = activity.get().findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
    /**
     * Every notification the shadowed NotificationManager holds; while a song plays the tests
     * expect exactly one, and after the service ends none.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Searches only inside slidingContainer, because the library fragments also hold views with
     * ids such as recyclerView, and an activity-wide lookup could find theirs instead of the
     * panel's.
     */
    private fun <T : View> view(id: Int): T = activity.get().findViewById<View>(R.id.slidingContainer).findViewById(id)
    private fun queue() = view<RecyclerView>(R.id.recyclerView)
    private fun icon(id: Int) = view<IconicsImageView>(id).icon!!

    /**
     * Registered in playFromFolder; each playlist the service posts is appended, so a test can
     * compare the count before and after an action.
     */
    @Subscribe
    fun onPlaylist(event: EventPlayerPlaylist) {
        playlists.add(event.playlist)
    }

    /** Opens the folder of songs with these lengths from the music strobe screen and taps the song at index. */
    private fun playFromFolder(index: Int, vararg seconds: Int) {
        Phone.setUp(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
        // mkdirs creates the folder so the WAV files can be written into it on a fresh run.
        val dir = File(org.robolectric.RuntimeEnvironment.getApplication().filesDir, "Music").apply { mkdirs() }
        // Song i gets track number i + 1, title "Song i", artist "Artist i" and a WAV of s seconds
        // with its length in ms; for example, lengths 30, 3, 30 give Song 0 to Song 2, and Song 1
        // lasts 3 s.
        seconds.forEachIndexed { i, s -> song(i + 1, "Song $i", "Artist $i", wav(File(dir, "song$i.wav"), s), s * 1000L) }
        activity = Robolectric.buildActivity(MusicStrobeActivity::class.java).setup()
        EventBus.getDefault().register(this)
        val a = activity.get()
        a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_match_music, 0)
        // The library must show exactly one row, the Music folder, before it is clicked; clicking
        // earlier would find no child.
        waitUntil { a.findFragment(MusicLibraryFragment::class.java)?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount == 1 }
        a.findFragment(MusicLibraryFragment::class.java).requireView().findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        // Waits until every song row is laid out, so index must be below the number of lengths
        // given.
        waitUntil { a.findFragment(FolderDetailFragment::class.java)?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount == seconds.size }
        a.findFragment(FolderDetailFragment::class.java).requireView().findViewById<RecyclerView>(R.id.recyclerView).getChildAt(index).performClick()
        // The app has only asked for the service; until deliverStart runs it, player cannot be
        // read and the wait below would fail.
        deliverStart()
        waitUntil { player.isPlaying }
    }

    /** The system's part: runs the service that the app started, with the intent copied across as Binder does. */
    private fun deliverStart() {
        // Sends the intent through a Parcel so the service gets a copy rebuilt from bytes, not the
        // object the app holds, and an extra that cannot be parcelled fails here.
        val parcel = Parcel.obtain()
        shadowOf(app).nextStartedService.writeToParcel(parcel, 0)
        // Rewinds to the start; otherwise createFromParcel would read from the end of what was
        // written.
        parcel.setDataPosition(0)
        val intent = Intent.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        // The first start builds and creates the service with start id 1; a later start, such as a
        // tap in the queue, hands the new intent to the same service with start id 2.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(MusicService::class.java, intent).create().startCommand(0, 1)
    }

    /** The system's part: ends the service once it has stopped itself. */
    private fun endStoppedService() {
        // Destroys the service only after it has called stopSelf, as the system would, so a test
        // ending here also proves the service stopped itself.
        waitUntil { shadowOf(service!!.get()).isStoppedBySelf }
        service!!.destroy()
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        // Skips tests that started no service, or whose service has already been destroyed.
        if (service != null && MusicService.isRunning()) service!!.destroy()
        // Tests that already destroyed the activity are not taken through these steps again.
        if (!activity.get().isDestroyed) activity.pause().stop().destroy()
    }

    private fun currentTitle() = view<TextView>(R.id.songName).text.toString()

    @Test
    fun playingShowsTheSongAndItsProgressAndPostsTheNotification() {
        // Index 1 of the lengths 30, 3, 30 plays the 3-second Song 1, which is why the duration
        // reads 00:03.
        playFromFolder(1, 30, 3, 30)
        settle(panel)
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.panelState)
        assertEquals("Song 1", currentTitle())
        assertEquals("Song 1", view<TextView>(R.id.quickSongName).text.toString())
        assertEquals("Artist 1", view<TextView>(R.id.artistName).text.toString())
        assertEquals("00:03", view<TextView>(R.id.duration).text.toString())
        panel.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        settle(panel)
        val adapter = queue().adapter as PlayingListAdapter
        assertEquals(listOf("Song 0", "Song 1", "Song 2"), adapter.songs.map { it.title })
        // The queue scrolls so the playing song, index 1, is the top row; child 0 is therefore
        // Song 1's row and is the only one tinted with the selected colour.
        assertEquals(1, (queue().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        assertEquals(app.getColor(R.color.selectedSong), (queue().getChildAt(0).background as ColorDrawable).color)
        assertTrue(queue().getChildAt(1).background !is ColorDrawable)
        waitUntil { icon(R.id.playPauseBtn).icon == GoogleMaterial.Icon.gmd_pause_circle_filled }

        // Once the clock shows 00:01, the progress bar (in ms) must lie in 1000..1999 and match
        // the time bar's private position.
        waitUntil { view<TextView>(R.id.currentTime).text.toString() == "00:01" }
        assertEquals("00:01", view<TextView>(R.id.quickCurrentTime).text.toString())
        assertTrue(view<ProgressBar>(R.id.timeProgressBar).progress in 1000..1999)
        assertEquals(view<ProgressBar>(R.id.timeProgressBar).progress.toLong(), view<DefaultTimeBar>(R.id.timeBar).field("position"))

        val notification = notifications.single()
        // The one notification must be the one the service used to go to the foreground.
        assertTrue(notification === shadowOf(service!!.get()).lastForegroundNotification)
        // Inflates the notification's RemoteViews into a throwaway FrameLayout so its text can be
        // read.
        val shown = notification.contentView.apply(app, FrameLayout(app))
        assertEquals("Song 1", shown.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Artist 1", shown.findViewById<TextView>(R.id.artist).text.toString())
    }

    @Test
    fun panelControlsDriveThePlayer() {
        // Starting on the last of three songs shows the queue wrapping: next goes to Song 0, and
        // previous from there goes back to Song 2.
        playFromFolder(2, 30, 30, 30)
        // Pauses with the full button and resumes with the quick one; each button's icon reflects
        // the player's state.
        view<View>(R.id.playPauseBtn).performClick()
        waitUntil { icon(R.id.playPauseBtn).icon == GoogleMaterial.Icon.gmd_play_circle_filled }
        assertFalse(player.playWhenReady)
        view<View>(R.id.quickPlayPauseBtn).performClick()
        waitUntil { icon(R.id.quickPlayPauseBtn).icon == GoogleMaterial.Icon.gmd_pause_circle_filled }

        view<View>(R.id.nextBtn).performClick()
        waitUntil { currentTitle() == "Song 0" }
        view<View>(R.id.previousBtn).performClick()
        waitUntil { currentTitle() == "Song 2" }
        view<View>(R.id.quickBackBtn).performClick()
        waitUntil { currentTitle() == "Song 1" }
        view<View>(R.id.quickNextBtn).performClick()
        waitUntil { currentTitle() == "Song 2" }

        // Calls the time bar's private scrub listeners directly to imitate dragging to 20 s; while
        // scrubbing, the clock shows 00:20 before the player has moved, and the seek happens on
        // scrub stop.
        @Suppress("UNCHECKED_CAST")
        val scrub = view<DefaultTimeBar>(R.id.timeBar).field("listeners") as Collection<TimeBar.OnScrubListener>
        scrub.forEach { it.onScrubStart(view(R.id.timeBar), 0); it.onScrubMove(view(R.id.timeBar), 20_000) }
        assertEquals("00:20", view<TextView>(R.id.currentTime).text.toString())
        scrub.forEach { it.onScrubStop(view(R.id.timeBar), 20_000, false) }
        waitUntil { player.currentPosition in 20_000..21_000 }
        // After a seek action of -1, the position must still be within 20–21 s.
        MusicServiceHelper.sendSeekAction(app, -1)
        waitUntil { player.currentPosition in 20_000..21_000 }

        view<View>(R.id.quickControllerLayout).performClick()
        settle(panel)
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.panelState)
        queue().scrollToPosition(0)
        waitUntil { queue().findViewHolderForAdapterPosition(0) != null }
        // Tapping a queue row makes the app start the service again, so deliverStart must run
        // before Song 0 can play.
        queue().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        deliverStart()
        waitUntil { currentTitle() == "Song 0" && player.isPlaying }

        view<View>(R.id.backBtn).performClick()
        settle(panel)
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.panelState)
    }

    @Test
    fun repeatAndShuffleButtonsCycleTheSavedMode() {
        playFromFolder(0, 30)
        val active = app.getColor(2131034453)
        val idle = app.getColor(2131034643)
        val modes = listOf(MusicService.MediaPlayMode.REPEAT_ALL, MusicService.MediaPlayMode.REPEAT_ONE,
            MusicService.MediaPlayMode.NO_REPEAT, MusicService.MediaPlayMode.REPEAT_ALL)
        // Each click advances the cycle REPEAT_ALL, REPEAT_ONE, NO_REPEAT; only NO_REPEAT tints
        // the repeat icon idle, and shuffle stays idle throughout.
        for (mode in modes) {
            view<View>(R.id.repeatModeBtn).performClick()
            assertEquals(mode, AppPreferences.mediaPlayMode)
            assertEquals(if (mode == MusicService.MediaPlayMode.NO_REPEAT) idle else active, icon(R.id.repeatModeBtn).color)
            assertEquals(idle, icon(R.id.shuffleBtn).color)
        }
        assertEquals(GoogleMaterial.Icon.gmd_repeat, icon(R.id.repeatModeBtn).icon)
        // After four clicks the mode is REPEAT_ALL with the gmd_repeat icon, so a fifth click must
        // give REPEAT_ONE with gmd_repeat_one.
        view<View>(R.id.repeatModeBtn).performClick()
        assertEquals(GoogleMaterial.Icon.gmd_repeat_one, icon(R.id.repeatModeBtn).icon)

        // Shuffle swaps the tints; clicking it again returns to REPEAT_ALL, not to the REPEAT_ONE
        // set before.
        view<View>(R.id.shuffleBtn).performClick()
        assertEquals(MusicService.MediaPlayMode.SHUFFLE, AppPreferences.mediaPlayMode)
        assertEquals(active, icon(R.id.shuffleBtn).color)
        assertEquals(idle, icon(R.id.repeatModeBtn).color)
        view<View>(R.id.shuffleBtn).performClick()
        assertEquals(MusicService.MediaPlayMode.REPEAT_ALL, AppPreferences.mediaPlayMode)
    }

    @Test
    fun theModeDecidesWhatPlaysAtASongsEnd() {
        // Saved before the screen is built, so the service starts in REPEAT_ONE.
        AppPreferencesMode.set(MusicService.MediaPlayMode.REPEAT_ONE)
        // Only songs over 5 s make a folder show in the library, so the last one is longer.
        playFromFolder(0, 1, 1, 6)
        val before = playlists.size
        // Song 0 lasts 1 s; once the position has passed 900 ms and is playing again below 500 ms,
        // the song has restarted.
        waitUntil { player.currentPosition > 900 }
        waitUntil { player.isPlaying && player.currentPosition < 500 }
        // No new playlist and an unchanged title show that REPEAT_ONE replays the song in place.
        assertEquals(before, playlists.size)
        assertEquals("Song 0", currentTitle())

        // One click from REPEAT_ONE gives NO_REPEAT, so the 1-second Song 0 runs out into Song 1.
        view<View>(R.id.repeatModeBtn).performClick() // NO_REPEAT: on to the next song
        waitUntil { currentTitle() == "Song 1" }
        view<View>(R.id.shuffleBtn).performClick()
        // Turning shuffle on posts a new playlist, whose current index must lie within the three
        // songs.
        val shuffled = playlists.size
        waitUntil { playlists.size > shuffled }
        assertTrue(playlists.last().currentIndex in 0..2)
    }

    @Test
    fun notificationButtonsReachTheService() {
        playFromFolder(0, 30, 30)
        // Rebuilt from the single current notification on each call, so each click acts on its
        // latest content.
        fun button(id: Int) = notifications.single().contentView.apply(app, FrameLayout(app)).findViewById<View>(id)
        button(R.id.next).performClick()
        waitUntil { currentTitle() == "Song 1" }
        button(R.id.back).performClick()
        waitUntil { currentTitle() == "Song 0" }
        button(R.id.playPause).performClick()
        waitUntil { !player.playWhenReady }
        // Close must make the service stop itself and take its notification with it.
        button(R.id.close).performClick()
        endStoppedService()
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun closingStopsTheServiceAndHidesThePanel() {
        playFromFolder(0, 30)
        // Waits for some progress, so that the reset to 0 after closing is an actual change.
        waitUntil { view<ProgressBar>(R.id.timeProgressBar).progress > 0 }
        view<View>(R.id.closeBtn).performClick()
        endStoppedService()
        settle(panel)
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel.panelState)
        assertEquals(0, view<ProgressBar>(R.id.timeProgressBar).progress)
        assertFalse(MusicService.isRunning())
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun leavingTheMusicStrobeScreenStopsTheService() {
        playFromFolder(0, 30)
        // Destroying the screen must be enough to make the service stop itself.
        activity.pause().stop().destroy()
        endStoppedService()
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun aCrashOnTheServiceThreadClearsTheNotificationAndPassesOn() {
        val passed = mutableListOf<Throwable>()
        // The default handler is swapped for one that records what CrashHandler passes on, and it
        // is restored in finally.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passed.add(e) }
        try {
            playFromFolder(0, 30)
            // The app has installed a CrashHandler on the test thread by the time playback has
            // started.
            val handler = Thread.currentThread().uncaughtExceptionHandler as CrashHandler
            val crash = IllegalStateException("crash")
            // Calls the handler directly instead of throwing, so the test thread keeps running to
            // check the result.
            handler.uncaughtException(Thread.currentThread(), crash)
            assertTrue(notifications.isEmpty())
            assertEquals(listOf<Throwable>(crash), passed)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
            // Clears the CrashHandler from this thread, so a later test on the same thread does
            // not get it.
            Thread.currentThread().uncaughtExceptionHandler = null
        }
    }
}

/** Saves a play mode before the screen starts, as an earlier session would have. */
object AppPreferencesMode {
    fun set(mode: MusicService.MediaPlayMode) {
        // Initialises SharedPreferencesUtils with the application before writing, because this
        // runs before playFromFolder builds any screen.
        com.weldavo.flashlight.util.SharedPreferencesUtils.init(org.robolectric.RuntimeEnvironment.getApplication())
        AppPreferences.mediaPlayMode = mode
    }
}
