package com.weldavo.flashlight.service

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.weldavo.flashlight.entity.Playlist
import com.weldavo.flashlight.event.EventChangePanelState
import com.weldavo.flashlight.event.EventShowPlayer
import org.greenrobot.eventbus.EventBus

/**
 * Gives UI code one place to reach MusicService. Playback commands go out as local broadcasts to
 * the service's receiver, startPlayback starts the service itself with the playlist, and
 * player-panel signals go out on EventBus. The action strings and extra keys here have to match
 * those the service reads, or the commands are silently dropped. Local broadcasts reach only
 * receivers registered at that moment, so every send except startPlayback has an effect only while
 * the service is running.
 */
object MusicServiceHelper {

    fun showPlayer() {
        EventBus.getDefault().post(EventShowPlayer())
    }

    fun sendCloseAction(context: Context) {
        val intent = Intent("com.weldavo.flashlight.action.close")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * progress is a position in milliseconds; the service ignores negative values.
     */
    fun sendSeekAction(context: Context, progress: Int) {
        val intent = Intent("com.weldavo.flashlight.seek.to")
        intent.putExtra("KEY_SEEK_TO", progress)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Uses the start-command path so the service is created if needed and loads this playlist,
     * then asks the UI to show the player.
     */
    fun startPlayback(context: Context, playlist: Playlist) {
        val intent = Intent(context, MusicService::class.java)
        intent.putExtra("KEY_LIST_PLAYING_SONG_LIST", playlist)
        intent.action = "com.weldavo.flashlight.get.service.data"
        context.startService(intent)

        showPlayer()
    }

    fun sendPlayModeChange(context: Context, playMode: MusicService.MediaPlayMode) {
        val intent = Intent("com.weldavo.flashlight.change.playing.mode")
        // The mode is sent as the enum itself, serializable because Kotlin enums are.
        intent.putExtra("KEY_MEDIA_MODE", playMode)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun changePanelState(panelState: SlidingUpPanelLayout.PanelState) {
        EventBus.getDefault().post(EventChangePanelState(panelState))
    }

    /**
     * Same action string as startPlayback, but sent as a broadcast, so a running service re-posts
     * its playlist, progress and state instead of loading a new playlist.
     */
    fun sendRefreshAction(context: Context) {
        val intent = Intent("com.weldavo.flashlight.get.service.data")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun sendPauseAction(context: Context) {
        val intent = Intent("com.weldavo.flashlight.action.pause")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun sendPlayAction(context: Context) {
        val intent = Intent("com.weldavo.flashlight.action.play")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun sendNextAction(context: Context) {
        val intent = Intent("com.weldavo.flashlight.action.next")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun sendPreviousAction(context: Context) {
        val intent = Intent("com.weldavo.flashlight.action.back")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
