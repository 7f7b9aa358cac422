/*
 * Fills the fake media store with six songs, opens the music library from MusicStrobeActivity's
 * menu, and checks the folder list, a folder's song list, playback start and recreation. setUp
 * also grants storage, so the menu item opens the library without a permission prompt, and setUp
 * waits until rows are bound. list follows topClass, which a test switches to FolderDetailFragment
 * before waiting on a folder it has opened. rows reads the given text views of every visible row
 * and joins them with " | ".
 */
package com.weldavo.flashlight.fragment

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.weldavo.flashlight.Phone
import com.weldavo.flashlight.R
import com.weldavo.flashlight.activity.MusicStrobeActivity
import com.weldavo.flashlight.entity.Playlist
import com.weldavo.flashlight.service.MusicService
import com.weldavo.flashlight.settle
import com.weldavo.flashlight.song
import com.weldavo.flashlight.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MusicLibraryTest {

    private lateinit var controller: ActivityController<MusicStrobeActivity>
    private val activity get() = controller.get()
    /**
     * Looks the recycler up in whichever fragment topClass names, so it has to change together
     * with the screen on top.
     */
    private val list get() = activity.findFragment(topClass)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
    private var topClass: Class<out me.yokeyword.fragmentation.SupportFragment> = MusicLibraryFragment::class.java

    @Before
    fun setUp() {
        Phone.setUp(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
        song(1, "Zebra", "Ann", "/sdcard/Music/Rock/zebra.mp3", 200_000)
        song(2, "apple", "Bob", "/sdcard/Music/Rock/apple.mp3", 61_999)
        // Neither Ring nor Beep appears in any expected list. Beep is stored with is_music 0.
        song(3, "Ring", "", "/sdcard/Ringtones/ring.mp3", 5_000)
        song(4, "Beep", "Sys", "/sdcard/Music/Beep/beep.mp3", 9_000, isMusic = false)
        song(5, "Jazz", "Cy", "/sdcard/Music/Jazz/jazz.mp3", 5_001)
        // Differs from the Rock folder only in letter case.
        song(6, "Other", "Di", "/sdcard/Music/rock/other.mp3", 7_000)
        controller = Robolectric.buildActivity(MusicStrobeActivity::class.java).setup()
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_match_music, 0)
        // Waits both for the library to resume and for its first rows to be laid out.
        waitUntil { activity.findFragment(MusicLibraryFragment::class.java)?.isResumed == true && list.childCount > 0 }
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    /**
     * Only rows currently attached to the recycler are read.
     */
    private fun rows(vararg ids: Int) = (0 until list.childCount).map { i ->
        ids.joinToString(" | ") { list.getChildAt(i).findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun libraryListsFoldersWithMusicAndOpensOne() {
        // The folder list keeps Rock and rock apart, with two songs and one song. Jazz sorts
        // first, and each row shows /sdcard/Music as the parent.
        assertEquals(listOf("Jazz | /sdcard/Music | 1 file", "Rock | /sdcard/Music | 2 files", "rock | /sdcard/Music | 1 file"),
            rows(R.id.folderName, R.id.parentPath, R.id.songNumber))

        // Row 1 is the Rock folder.
        list.getChildAt(1).performClick()
        topClass = FolderDetailFragment::class.java
        waitUntil { activity.findFragment(FolderDetailFragment::class.java)?.isResumed == true && list.childCount > 0 }
        val detail = activity.findFragment(FolderDetailFragment::class.java)!!
        assertEquals("Rock", detail.requireView().findViewById<Toolbar>(R.id.toolbar).title)

        // Each toolbar's child at index 1 closes its fragment. Closing both leaves the graph
        // fragment visible again.
        detail.requireView().findViewById<Toolbar>(R.id.toolbar).getChildAt(1).performClick()
        waitUntil { activity.findFragment(FolderDetailFragment::class.java) == null }
        activity.findFragment(MusicLibraryFragment::class.java)!!.requireView().findViewById<Toolbar>(R.id.toolbar).getChildAt(1).performClick()
        waitUntil { activity.findFragment(MusicLibraryFragment::class.java) == null }
        assertEquals(View.VISIBLE, activity.findFragment(StrobeGraphFragment::class.java)!!.requireView().visibility)
    }

    @Test
    fun folderListsItsSongsInTitleOrderAndPlaysOne() {
        list.getChildAt(1).performClick()
        topClass = FolderDetailFragment::class.java
        waitUntil { activity.findFragment(FolderDetailFragment::class.java)?.isResumed == true && list.childCount > 0 }
        // The folder is matched ignoring case, so /sdcard/Music/rock joins /sdcard/Music/Rock.
        assertEquals(listOf("apple | Bob | 01:01", "Other | Di | 00:07", "Zebra | Ann | 03:20"),
            rows(R.id.songName, R.id.artistName, R.id.durationTextView))
        // The row image is set after binding, so the test waits for it to appear.
        waitUntil { list.getChildAt(0).findViewById<AppCompatImageView>(R.id.songImage).drawable != null }
        assertEquals(R.drawable.ic_flash_auto_black_24dp,
            shadowOf(list.getChildAt(0).findViewById<AppCompatImageView>(R.id.songImage).drawable).createdFromResId)

        // Tapping Zebra starts MusicService with the whole folder as the playlist and Zebra as its
        // current song. The player panel then settles collapsed.
        list.getChildAt(2).performClick()
        val start = shadowOf(activity.application).nextStartedService
        assertEquals(MusicService::class.java.name, start.component!!.className)
        val playlist = start.getSerializableExtra("KEY_LIST_PLAYING_SONG_LIST") as Playlist
        assertEquals(listOf("apple", "Other", "Zebra"), playlist.songs.map { it.title })
        assertEquals("Zebra", playlist.currentSong.title)
        val panel = activity.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
        settle(panel)
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.panelState)
    }

    @Test
    fun folderSurvivesRecreation() {
        // Row 0 is Jazz. After recreate, the detail screen comes back with the same folder and its
        // song list, and recreation starts no service.
        list.getChildAt(0).performClick()
        topClass = FolderDetailFragment::class.java
        waitUntil { activity.findFragment(FolderDetailFragment::class.java)?.isResumed == true && list.childCount > 0 }
        controller.recreate()
        waitUntil { activity.findFragment(FolderDetailFragment::class.java)?.isResumed == true && list.childCount > 0 }
        val detail = activity.findFragment(FolderDetailFragment::class.java)!!
        assertEquals("Jazz", detail.requireView().findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Jazz"), rows(R.id.songName))
        assertNull(shadowOf(activity.application).nextStartedService)
    }
}
