/*
 * Shows the now-playing screen inside a sliding-up panel: a compact bar with quick controls, and a
 * full view with a seekable time bar, play-mode buttons and the current queue. Button taps are not
 * applied to the views here; they go to the service as actions through MusicServiceHelper. Most
 * view updates come back as EventBus events for the playlist, the progress and the playback state.
 * The close broadcast and the EventBus subscription are held only between onResume and onPause. On
 * resume a running service is asked to refresh so those events fill the views again, and the
 * stored play mode is pushed to the service.
 */
package com.weldavo.flashlight.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.TimeBar
import com.mikepenz.iconics.IconicsColor
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial
import com.mikepenz.iconics.view.IconicsImageView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.weldavo.flashlight.R
import com.weldavo.flashlight.adapter.PlayingListAdapter
import com.weldavo.flashlight.entity.Playlist
import com.weldavo.flashlight.event.EventPlayerPlaylist
import com.weldavo.flashlight.event.EventPlayerProgress
import com.weldavo.flashlight.event.EventPlayerState
import com.weldavo.flashlight.service.MusicService
import com.weldavo.flashlight.service.MusicServiceHelper
import com.weldavo.flashlight.util.AppPreferences
import com.weldavo.flashlight.util.TimeUtil
import com.weldavo.flashlight.util.extension.loadImage

import me.yokeyword.fragmentation.SupportFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MusicPlayerFragment : SupportFragment() {

    /**
     * Assigned in initializeViews from onViewCreated; the playlist event handler depends on it,
     * and events only arrive after onResume, which follows view creation.
     */
    private lateinit var adapter: PlayingListAdapter
    /**
     * True between onScrubStart and onScrubStop; while set, progress events leave the time bar and
     * labels alone so the thumb is not pulled away from the user's finger.
     */
    private var scrubbing: Boolean = false
    /**
     * Last state reported by EventPlayerState, or PAUSED after a close broadcast; any value other
     * than PAUSED, including the initial IDLE, makes togglePlayback send a pause.
     */
    private var mediaState = MusicService.MediaState.IDLE

    /**
     * Handles the local close broadcast by zeroing both progress views and hiding the panel, and
     * sets PAUSED so the next play/pause tap sends play.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.weldavo.flashlight.action.close" -> {
                    mediaState = MusicService.MediaState.PAUSED
                    // requireView is usable here because the receiver is registered only between
                    // onResume and onPause, while the view exists.
                    requireView().findViewById<DefaultTimeBar>(R.id.timeBar).setPosition(0L)
                    requireView().findViewById<ProgressBar>(R.id.timeProgressBar).progress = 0
                    MusicServiceHelper.changePanelState(SlidingUpPanelLayout.PanelState.HIDDEN)
                }
            }
        }
    }

    /**
     * Wires the quick bar and the full player to the same actions, so previous, next and
     * play/pause behave the same from either layout; runs once per created view.
     */
    private fun initializeViews() {
        requireView().findViewById<IconicsImageView>(R.id.quickPlayPauseBtn).setOnClickListener { togglePlayback() }
        requireView().findViewById<View>(R.id.quickControllerLayout).setOnClickListener {
            MusicServiceHelper.changePanelState(SlidingUpPanelLayout.PanelState.EXPANDED)
        }
        requireView().findViewById<IconicsImageView>(R.id.quickBackBtn).setOnClickListener {
            MusicServiceHelper.sendPreviousAction(_mActivity)
        }
        requireView().findViewById<IconicsImageView>(R.id.quickNextBtn).setOnClickListener {
            MusicServiceHelper.sendNextAction(_mActivity)
        }

        requireView().findViewById<IconicsImageView>(R.id.closeBtn).setOnClickListener { closePlayer() }
        requireView().findViewById<IconicsImageView>(R.id.backBtn).setOnClickListener { collapsePanel() }
        requireView().findViewById<IconicsImageView>(R.id.shuffleBtn).setOnClickListener { toggleShuffle() }
        requireView().findViewById<IconicsImageView>(R.id.previousBtn).setOnClickListener {
            MusicServiceHelper.sendPreviousAction(_mActivity)
        }
        requireView().findViewById<IconicsImageView>(R.id.nextBtn).setOnClickListener {
            MusicServiceHelper.sendNextAction(_mActivity)
        }
        requireView().findViewById<IconicsImageView>(R.id.playPauseBtn).setOnClickListener { togglePlayback() }
        requireView().findViewById<IconicsImageView>(R.id.repeatModeBtn).setOnClickListener { cyclePlayMode() }

        requireView().findViewById<AppCompatImageView>(R.id.quickSongImage).apply {
            isSelected = true
        }
        // The toolbar starts fully transparent; setControlsAlpha fades it in as the quick bar
        // fades out.
        requireView().findViewById<View>(R.id.musicPlayerToolbar).apply {
            alpha = 0.0F
        }
        // Dragging only rewrites the two time labels; the service gets a single seek when the drag
        // ends. For example, releasing at 90000 sets the bar there and sends a seek to 90000.
        requireView().findViewById<DefaultTimeBar>(R.id.timeBar).addListener(object : TimeBar.OnScrubListener {
            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                requireView().findViewById<TextView>(R.id.currentTime)
                    .text = TimeUtil.formatDuration(position)
                requireView().findViewById<TextView>(R.id.quickCurrentTime)
                    .text = TimeUtil.formatDuration(position)
            }

            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                scrubbing = false
                timeBar.setPosition(position)
                MusicServiceHelper.sendSeekAction(_mActivity, position.toInt())
            }

            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                scrubbing = true
            }
        })

        // A tapped row restarts playback with a new Playlist of every song the adapter holds,
        // starting at the tapped position; the lambda reads adapter at click time, after it is
        // assigned.
        adapter = PlayingListAdapter { position ->
            MusicServiceHelper.startPlayback(
                _mActivity,
                Playlist(adapter.songs, position)
            )
        }
        // The sliding layout belongs to the activity; marking the list as its scrollable view lets
        // the list scroll inside the expanded panel instead of dragging the panel.
        _mActivity.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
            .setScrollableView(requireView().findViewById<RecyclerView>(R.id.recyclerView))

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(_mActivity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun collapsePanel() {
        MusicServiceHelper.changePanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
    }

    private fun closePlayer() {
        MusicServiceHelper.sendCloseAction(_mActivity)
    }

    private fun togglePlayback() {
        if (mediaState == MusicService.MediaState.PAUSED) {
            MusicServiceHelper.sendPlayAction(_mActivity)
            return
        }

        MusicServiceHelper.sendPauseAction(_mActivity)
    }

    /**
     * Cycles REPEAT_ALL to REPEAT_ONE to NO_REPEAT and back to REPEAT_ALL; SHUFFLE falls into the
     * else branch, so tapping repeat while shuffled switches to REPEAT_ALL.
     */
    private fun cyclePlayMode() {
        val newState = when (AppPreferences.mediaPlayMode) {
            MusicService.MediaPlayMode.REPEAT_ALL -> MusicService.MediaPlayMode.REPEAT_ONE
            MusicService.MediaPlayMode.REPEAT_ONE -> MusicService.MediaPlayMode.NO_REPEAT
            else -> MusicService.MediaPlayMode.REPEAT_ALL
        }
        applyPlayMode(newState)
    }

    /**
     * The earlier repeat mode is not remembered: REPEAT_ONE goes to SHUFFLE, and a second tap goes
     * to REPEAT_ALL.
     */
    private fun toggleShuffle() {
        val newState = if (AppPreferences.mediaPlayMode == MusicService.MediaPlayMode.SHUFFLE) {
            MusicService.MediaPlayMode.REPEAT_ALL
        } else {
            MusicService.MediaPlayMode.SHUFFLE
        }
        applyPlayMode(newState)
    }

    /**
     * Registers with the local broadcast manager only, so only broadcasts sent through it in this
     * process arrive; onPause removes the registration.
     */
    private fun registerCloseReceiver() {
        val filter = IntentFilter().apply {
            addAction("com.weldavo.flashlight.action.close")
        }
        LocalBroadcastManager.getInstance(_mActivity).registerReceiver(closeReceiver, filter)
    }

    /**
     * Both buttons show the play icon only for PAUSED and the pause icon for every other state; a
     * button whose icon is null is left unchanged.
     */
    private fun updatePlayPauseIcon() {

        requireView().findViewById<IconicsImageView>(R.id.playPauseBtn).icon?.icon(
            if (mediaState == MusicService.MediaState.PAUSED) {
                GoogleMaterial.Icon.gmd_play_circle_filled
            } else {
                GoogleMaterial.Icon.gmd_pause_circle_filled
            }

        )

        requireView().findViewById<IconicsImageView>(R.id.quickPlayPauseBtn).icon?.icon(
            if (mediaState == MusicService.MediaState.PAUSED) {
                GoogleMaterial.Icon.gmd_play_circle_filled
            } else {
                GoogleMaterial.Icon.gmd_pause_circle_filled
            }

        )
    }

    /**
     * A null playlist changes nothing. For a song, the time bar, the progress bar and both time
     * labels are reset to zero, and the progress bar's maximum is the song duration cut to Int.
     * The artist line is hidden when the artist is null or empty.
     */
    private fun showSong(playlist: Playlist?) {
        if (playlist == null) return

        val song = playlist.currentSong
        requireView().findViewById<TextView>(R.id.quickSongName).text = song.title
        requireView().findViewById<TextView>(R.id.songName).text = song.title
        requireView().findViewById<TextView>(R.id.artistName).text = song.artist
        requireView().findViewById<TextView>(R.id.artistName).visibility = if (TextUtils.isEmpty(song.artist))
            View.GONE
        else
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.duration).text = song.album
        requireView().findViewById<DefaultTimeBar>(R.id.timeBar).setDuration(song.duration)
        requireView().findViewById<DefaultTimeBar>(R.id.timeBar).setPosition(0L)
        requireView().findViewById<DefaultTimeBar>(R.id.timeBar).setBufferedPosition(0L)
        requireView().findViewById<ProgressBar>(R.id.timeProgressBar).max = song.duration.toInt()
        requireView().findViewById<ProgressBar>(R.id.timeProgressBar).progress = 0
        requireView().findViewById<TextView>(R.id.currentTime)
            .text = TimeUtil.formatDuration(0L)
        requireView().findViewById<TextView>(R.id.quickCurrentTime)
            .text = TimeUtil.formatDuration(0L)
        requireView().findViewById<AppCompatImageView>(R.id.quickSongImage)
            .loadImage(song.albumArtUri)

    }

    /**
     * The mode is stored before anything else so the next cyclePlayMode or toggleShuffle reads it;
     * the icons and the service are updated after.
     */
    private fun applyPlayMode(playMode: MusicService.MediaPlayMode) {
        AppPreferences.mediaPlayMode = playMode
        updatePlayModeIcons(playMode)
        MusicServiceHelper.sendPlayModeChange(_mActivity, playMode)
    }

    /**
     * The repeat button shows the repeat-one icon only in REPEAT_ONE and uses the same colour
     * resource in REPEAT_ALL and REPEAT_ONE. The shuffle button uses that resource only in
     * SHUFFLE, and every other case takes the second resource.
     */
    private fun updatePlayModeIcons(playMode: MusicService.MediaPlayMode) {
        val repeatView = requireView().findViewById<IconicsImageView>(R.id.repeatModeBtn)
        val shuffleView = requireView().findViewById<IconicsImageView>(R.id.shuffleBtn)

        when (playMode) {
            MusicService.MediaPlayMode.NO_REPEAT -> {
                repeatView.icon?.icon(GoogleMaterial.Icon.gmd_repeat)
                shuffleView.icon?.icon(GoogleMaterial.Icon.gmd_shuffle)
                repeatView.icon?.color { IconicsColor.colorRes(2131034643) }
                shuffleView.icon?.color { IconicsColor.colorRes(2131034643) }
            }
            MusicService.MediaPlayMode.REPEAT_ALL -> {
                repeatView.icon?.icon(GoogleMaterial.Icon.gmd_repeat)
                shuffleView.icon?.icon(GoogleMaterial.Icon.gmd_shuffle)
                repeatView.icon?.color { IconicsColor.colorRes(2131034453) }
                shuffleView.icon?.color { IconicsColor.colorRes(2131034643) }
            }
            MusicService.MediaPlayMode.REPEAT_ONE -> {
                repeatView.icon?.icon(GoogleMaterial.Icon.gmd_repeat_one)
                shuffleView.icon?.icon(GoogleMaterial.Icon.gmd_shuffle)
                repeatView.icon?.color { IconicsColor.colorRes(2131034453) }
                shuffleView.icon?.color { IconicsColor.colorRes(2131034643) }
            }
            MusicService.MediaPlayMode.SHUFFLE -> {
                repeatView.icon?.icon(GoogleMaterial.Icon.gmd_repeat)
                shuffleView.icon?.icon(GoogleMaterial.Icon.gmd_shuffle)
                repeatView.icon?.color { IconicsColor.colorRes(2131034643) }
                shuffleView.icon?.color { IconicsColor.colorRes(2131034453) }
            }
        }
    }

    companion object {
        /**
         * The argument bundle is empty, and no arguments are read anywhere in this class.
         */
        fun newInstance(): MusicPlayerFragment {
            val args = Bundle()
            val fragment = MusicPlayerFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        return inflater.inflate(2131492920, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initializeViews depends on requireView, so it cannot run before the view is created.
        initializeViews()
    }

    /**
     * alpha is the opacity of the quick bar, and the toolbar gets the rest: 0.25 gives the quick
     * bar 0.25 and the toolbar 0.75. Only at exactly 0 is the quick bar made GONE, which also
     * stops it from taking clicks. With no view, nothing happens.
     */
    fun setControlsAlpha(alpha: Float) {
        // Apply alpha to controls
        view?.findViewById<View>(R.id.quickControllerLayout)?.apply {
            this.alpha = alpha
            visibility = if (alpha == 0.0f) View.GONE else View.VISIBLE
        }
        view?.findViewById<View>(R.id.musicPlayerToolbar)?.apply {
            this.alpha = 1 - alpha
        }
    }

    override fun onPause() {
        // The close receiver and the EventBus subscription are removed here and added again in
        // onResume, so each has at most one registration, and no event reaches this fragment while
        // it is not registered.
        super.onPause()
        LocalBroadcastManager.getInstance(_mActivity).unregisterReceiver(closeReceiver)
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Registration comes before the refresh request so the events the service sends back are
        // received.
        registerCloseReceiver()
        EventBus.getDefault().register(this)

        // When no service is running, the panel is hidden because there is nothing to show.
        if (MusicService.isRunning()) {
            MusicServiceHelper.showPlayer()
            MusicServiceHelper.sendRefreshAction(_mActivity)
        } else
            MusicServiceHelper.changePanelState(SlidingUpPanelLayout.PanelState.HIDDEN)

        // Resending the stored mode keeps the service and the icons matching preferences after any
        // change made while paused.
        val currentPlayMode = AppPreferences.mediaPlayMode
        MusicServiceHelper.sendPlayModeChange(_mActivity, currentPlayMode)
        updatePlayModeIcons(currentPlayMode)
    }

    @Subscribe
    fun onEventPlayerPlaylist(event: EventPlayerPlaylist) {
        val playlist = event.playlist

        // The selection is set before the songs so the rebinding triggered by setSongs can
        // highlight the current row; the list then scrolls to that row.
        adapter.selectedPosition = event.playlist.currentIndex
        adapter.setSongs(event.playlist.songs)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(adapter.selectedPosition)

        showSong(playlist)
    }

    @Subscribe
    fun onEventPlayerProgress(event: EventPlayerProgress) {
        val progress = event.progress

        // Progress is applied to the time bar, the progress bar and both labels together, so they
        // stay in step unless a drag is in progress.
        if (!scrubbing) {
            requireView().findViewById<DefaultTimeBar>(R.id.timeBar).setPosition(progress.toLong())
            requireView().findViewById<ProgressBar>(R.id.timeProgressBar).progress = progress
            requireView().findViewById<TextView>(R.id.currentTime)
                .text = TimeUtil.formatDuration(progress.toLong())

            requireView().findViewById<TextView>(R.id.quickCurrentTime)
                .text = TimeUtil.formatDuration(progress.toLong())
        }
    }

    @Subscribe
    fun onEventPlayerState(event: EventPlayerState) {
        // Only the play/pause icons depend on this state, and togglePlayback reads it on the next
        // tap.
        mediaState = event.mediaState

        updatePlayPauseIcon()
    }
}
