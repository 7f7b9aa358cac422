/*
 * Plays a Playlist through one reused ExoPlayer. A start command supplies the playlist, and local
 * broadcasts then drive play, pause, next, previous, seek, close and refresh. Every song change
 * goes through preparePlayer: it stops the progress timer, posts the playlist, resets or creates
 * the player, then prepares the current song's localPath. The player listener moves mediaState,
 * starts or stops a one-second progress timer held in a SerialDisposable, and posts state to
 * EventBus. onCreate must run first, because it registers the receiver and creates that
 * SerialDisposable.
 */
package com.weldavo.flashlight.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.weldavo.flashlight.R
import com.weldavo.flashlight.controller.CrashHandler
import com.weldavo.flashlight.controller.NotificationController
import com.weldavo.flashlight.entity.Playlist
import com.weldavo.flashlight.event.EventPlayerPlaylist
import com.weldavo.flashlight.event.EventPlayerProgress
import com.weldavo.flashlight.event.EventPlayerState
import com.weldavo.flashlight.util.AppPreferences
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus

class MusicService : Service() {
    private var notificationController: NotificationController? = null
    private var progressDisposable: SerialDisposable? = null
    private var player: SimpleExoPlayer? = null
    private var playlist: Playlist? = null
    /**
     * Starts IDLE; initPlayer, the player listener and handleCompletion change it, and
     * postPlayerState is the only place it is published.
     */
    private var mediaState = MediaState.IDLE

    // Holds the currently running service instance.
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so isRunning is true only between those two
         * callbacks.
         */
        private var instance: MusicService? = null
        fun isRunning(): Boolean {
            return instance != null
        }
    }


    override fun onCreate() {
        super.onCreate()

        instance = this

        // Registered before any broadcast can arrive and unregistered in onDestroy, so control
        // actions reach this instance only while it exists.
        registerActions()

        notificationController = NotificationController(this)

        // Handle exception.
        Thread.currentThread().setUncaughtExceptionHandler(
            CrashHandler(
                this
            )
        )

        // The progress helpers use safe calls on this field, so they do nothing until this line
        // has run.
        progressDisposable = SerialDisposable()
    }

    override fun onDestroy() {
        super.onDestroy()

        // After stopProgressUpdates the SerialDisposable holds null, so this check is false and
        // the stop is skipped.
        if (hasProgressTimer()) {
            stopProgressUpdates()
        }

        // Unregister broadcast receivers.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackReceiver)

        // Cancel the notification.
        notificationController?.cancelNotification()

        releasePlayer()

        instance = null
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        when (intent.action) {
            "com.weldavo.flashlight.get.service.data" -> {
                // A new start command replaces the current playlist, and playback restarts at that
                // playlist's current song.
                playlist = intent.getSerializableExtra("KEY_LIST_PLAYING_SONG_LIST") as Playlist

                // Play the first song.
                val size = playlist!!.size

                // With an empty playlist the player is left as it was and nothing is prepared.
                if (size > 0) {
                    preparePlayer()
                }
            }
        }


        // The system does not recreate the service on its own after killing it, so playback
        // resumes only when a client starts it again.
        return START_NOT_STICKY
    }


    // Create a media source by given location.
    private fun createMediaSource(location: String): MediaSource {
        val dataSourceFactory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, getString(R.string.app_name))
        )

        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(location))
    }

    enum class MediaState {
        IDLE,
        STARTED,
        PAUSED,
        END,
        ERROR
    }


    // Update notification of the music.
    private fun updateNotification(isPlaying: Boolean) {
        // Skipped after a close action, because that action sets playlist to null before stopSelf.
        if (notificationController != null && playlist != null) {
            notificationController!!.updateNotification(isPlaying, playlist!!.currentSong)
        }
    }


    /**
     * Seek to a given position.
     *
     * @param position Milliseconds.
     */
    private fun seekTo(position: Int) {
        if (player != null) {
            player!!.seekTo(position.toLong())
        }
    }


    // Create a timer for updating progress in seek bar.
    private fun createProgressTimer(): Disposable {
        // The interval ticks off the main thread, and observeOn moves each tick to the main thread
        // before postProgress reads the player; errors are only printed.
        return Observable
            .interval(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { postProgress() },
                Consumer { it.printStackTrace() })
    }


    // Whether has progress timer running or not.
    private fun hasProgressTimer(): Boolean {
        return progressDisposable?.get() != null
    }


    // Pause the player.
    private fun pausePlayer() {
        player?.playWhenReady = false
    }


    // Prepare playing a media source.
    private fun preparePlayer() {
        try {
            // Stopping first keeps the old song's position from being posted while the new source
            // prepares; the listener restarts the timer on STATE_READY.
            stopProgressUpdates()

            postPlaylist()

            initPlayer()

            // The playlist's current song chooses what plays, so next, previous and shuffle only
            // need to move that pointer before this call.
            val url = playlist?.currentSong?.localPath ?: ""


            player?.prepare(createMediaSource(url))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    // Play the next song.
    private fun playNextSong() {
        // In SHUFFLE mode a manual skip calls shuffle on the playlist instead of next.
        if (AppPreferences.mediaPlayMode == MediaPlayMode.SHUFFLE) {
            playlist?.shuffle()
        } else {
            playlist?.next()
        }

        preparePlayer()
    }


    //  Play the previous song.
    private fun playPreviousSong() {
        playlist?.previous()

        preparePlayer()
    }


    // Play the media automatically.
    private fun handleCompletion() {
        // REPEAT_ONE replays on the same player without preparing the source again. SHUFFLE goes
        // ahead only when the playlist has songs. The other two modes hand off to playNextSong.
        when (AppPreferences.mediaPlayMode) {
            MediaPlayMode.REPEAT_ALL, MediaPlayMode.NO_REPEAT -> playNextSong()
            MediaPlayMode.REPEAT_ONE -> {
                player?.seekTo(0L)
                player?.playWhenReady = true

                mediaState = MediaState.STARTED
            }
            MediaPlayMode.SHUFFLE -> {
                if (playlist != null && !playlist!!.songs.isEmpty()) {
                    playlist?.shuffle()

                    preparePlayer()
                }
            }
        }
    }


    // Init player.
    private fun initPlayer() {
        // The notification shows as playing before the source is ready, because playWhenReady is
        // set at the end of this method.
        mediaState = MediaState.IDLE
        updateNotification(true)

        // The player is built once and reused, so the listener below is attached exactly once.
        if (player == null) {
            player = SimpleExoPlayer.Builder(this).setTrackSelector(DefaultTrackSelector(this)).build()

            player?.addListener(object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    when (playbackState) {
                        // The listener also fires when only playWhenReady changes. A pause
                        // therefore arrives here as READY with false, which stops the timer and
                        // posts PAUSED.
                        Player.STATE_READY -> {
                            if (playWhenReady) {
                                startProgressUpdates()

                                mediaState = MediaState.STARTED
                            } else {
                                stopProgressUpdates()

                                mediaState = MediaState.PAUSED
                            }

                            postPlayerState()
                        }
                        // END is recorded but not posted; handleCompletion decides what plays
                        // next.
                        Player.STATE_ENDED -> {
                            mediaState = MediaState.END

                            handleCompletion()
                        }
                    }
                }

                override fun onPlayerError(error: ExoPlaybackException) {
                    // Only records the state; nothing is posted and the timer is not touched here.
                    mediaState = MediaState.ERROR
                }
            })
        } else {
            // An existing player is stopped so the next prepare replaces the previous source.
            player!!.stop()
        }

        player?.playWhenReady = true
    }


    /**
     * Register the broadcast receiver.
     */
    private fun registerActions() {
        // These action strings must match the ones MusicServiceHelper sends. The data action
        // doubles as a refresh broadcast, separate from its use as a start-command action.
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.weldavo.flashlight.seek.to")
        intentFilter.addAction("com.weldavo.flashlight.action.play")
        intentFilter.addAction("com.weldavo.flashlight.action.pause")
        intentFilter.addAction("com.weldavo.flashlight.action.next")
        intentFilter.addAction("com.weldavo.flashlight.action.back")
        intentFilter.addAction("com.weldavo.flashlight.action.close")
        intentFilter.addAction("com.weldavo.flashlight.get.service.data")
        LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver, intentFilter)
    }


    // Release the player.
    private fun releasePlayer() {
        if (player != null) {
            // The field is nulled after release, so later null checks and safe calls skip the
            // released player.
            player!!.stop()
            player!!.release()
            player = null
        }
    }


    // Resume the player.
    private fun resumePlayer() {
        player?.playWhenReady = true
    }


    // Send media state.
    private fun postPlayerState() {
        // Before the first song is prepared no player exists, so a refresh posts no state.
        if (player != null) {
            EventBus.getDefault().post(EventPlayerState(mediaState))
        }
    }


    // Send current playing song list.
    private fun postPlaylist() {
        if (playlist != null) {
            EventBus.getDefault().post(EventPlayerPlaylist(playlist!!))
        }
    }


    // Send progress.
    private fun postProgress() {
        if (player != null) {
            // ExoPlayer reports the position in milliseconds as a Long, and it is narrowed to Int
            // for the event.
            val progress = player!!.currentPosition.toInt()

            EventBus.getDefault().post(EventPlayerProgress(progress))
        }
    }

    // Start timer for updating progress in seek bar.
    private fun startProgressUpdates() {
        // set disposes whatever timer was held before, so repeated READY callbacks still leave
        // only one timer running.
        progressDisposable?.set(createProgressTimer())
    }


    // Stop updating progress in seek bar.
    private fun stopProgressUpdates() {
        // Setting null disposes the running timer.
        progressDisposable?.set(null)
    }


    // Receive playback data change from the miscellaneous app components.
    private val playbackReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.weldavo.flashlight.action.play" -> {
                    resumePlayer()

                    updateNotification(true)
                }
                "com.weldavo.flashlight.action.pause" -> {
                    pausePlayer()

                    updateNotification(false)
                }
                "com.weldavo.flashlight.action.next" -> playNextSong()
                "com.weldavo.flashlight.action.back" -> playPreviousSong()
                "com.weldavo.flashlight.action.close" -> {
                    playlist = null

                    stopSelf()
                }
                "com.weldavo.flashlight.seek.to" -> {
                    // A missing extra yields -1, and any negative position is ignored.
                    val position = intent.getIntExtra("KEY_SEEK_TO", -1)

                    if (position >= 0) {
                        seekTo(position)
                    }
                }
                "com.weldavo.flashlight.get.service.data" -> {
                    // Re-posts playlist, position and state so a newly shown screen can sync with
                    // playback already in progress.
                    postPlaylist()

                    postProgress()

                    postPlayerState()
                }
            }
        }
    }


    enum class MediaPlayMode {
        NO_REPEAT,
        REPEAT_ALL,
        REPEAT_ONE,
        SHUFFLE
    }
}
