/*
 * Builds and posts the media notification for a Service. It uses a custom RemoteViews layout with
 * the song's title, artist and album art, plus back, play/pause, next and close buttons that send
 * broadcasts to MyBroadcastReceiver. updateNotification is the entry point: it loads the album art
 * asynchronously, then calls postNotification, using a default image if the load fails. Only one
 * art load is live at a time, held in disposable. Both updateNotification and cancelNotification
 * dispose it, so a late result cannot post a notification that was replaced or cancelled. Every
 * post and cancel uses notification id 1234.
 */
package com.weldavo.flashlight.controller

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.weldavo.flashlight.R
import com.weldavo.flashlight.activity.MusicStrobeActivity
import com.weldavo.flashlight.entity.Song
import com.weldavo.flashlight.service.MyBroadcastReceiver
import com.weldavo.flashlight.util.RxUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver

class NotificationController(private val service: Service) {

    private val context: Context = service.applicationContext
    private val notificationManager: NotificationManager =
            service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private var disposable : Disposable?= null

    /**
     * Each button passes its own request code. With FLAG_UPDATE_CURRENT, a PendingIntent matching
     * an existing one keeps its identity and only has its extras replaced.
     */
    private fun createPendingIntent(id: Int, action: String): PendingIntent {
        val intent = Intent(context, MyBroadcastReceiver::class.java)
             .setAction(action)
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun buildRemoteViews(song: Song, isPlaying: Boolean, bitmap: Bitmap?): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, R.layout.notification_remote_views)
        populateRemoteViews(remoteViews, song, isPlaying, bitmap)
        return remoteViews
    }

    /**
     * Pause and play share request code 4 but differ in action, so they remain distinct
     * PendingIntents. The button shows pause while playing and play while stopped.
     */
    private fun populateRemoteViews(remoteViews: RemoteViews, song: Song, isPlaying: Boolean, bitmap: Bitmap?) {
        val backPendingIntent = createPendingIntent(id = 2, action = "com.weldavo.flashlight.action.back")
        val nextPendingIntent = createPendingIntent(id = 3, action = "com.weldavo.flashlight.action.next")
        val closePendingIntent = createPendingIntent(id = 5, action = "com.weldavo.flashlight.action.close")

        remoteViews.setTextViewText(R.id.title, song.title)
        remoteViews.setTextViewText(R.id.artist, song.artist)
        val pauseOrPlayIntent:PendingIntent
        val imageRes:Int
        if (isPlaying) {
            pauseOrPlayIntent = createPendingIntent(id = 4, action = "com.weldavo.flashlight.action.pause")
            imageRes = R.drawable.notification_pause
        } else {
            pauseOrPlayIntent = createPendingIntent(id = 4, action = "com.weldavo.flashlight.action.play")
            imageRes = R.drawable.notification_play
        }

        remoteViews.setImageViewResource(R.id.playPause, imageRes)

        remoteViews.run {
            setOnClickPendingIntent(R.id.back, backPendingIntent)
            setOnClickPendingIntent(R.id.next, nextPendingIntent)
            setOnClickPendingIntent(R.id.playPause, pauseOrPlayIntent)
            setOnClickPendingIntent(R.id.close, closePendingIntent)

            // A null bitmap comes from a failed art load, so the default album drawable is shown
            // instead.
            if (bitmap != null) {
                setImageViewBitmap(R.id.thumbnail, bitmap)
            } else {
                setImageViewResource(R.id.thumbnail, R.drawable.ic_default_album_give)
            }
        }
    }

    private fun postNotification(song: Song, isPlaying: Boolean, bitmap: Bitmap?) {
        // Tapping the notification reuses a running MusicStrobeActivity in its task, clearing
        // activities above it, rather than starting a second copy.
        val defaultIntent = Intent(context, MusicStrobeActivity::class.java).let {
            it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            it.action = Intent.ACTION_MAIN
            it.addCategory(Intent.CATEGORY_LAUNCHER)
        }


        val contentIntent   = PendingIntent.getActivity(context, 100, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val closeIntent     = PendingIntent.getBroadcast(context.applicationContext, 0, Intent("com.weldavo.flashlight.action.close"), 0)

        val remoteViews = buildRemoteViews(song, isPlaying, bitmap)

        val channelId = "StrobeMusic Channel"
        val notification = NotificationCompat.Builder(context, channelId).also { builder ->
            builder.setSmallIcon(R.drawable.notification_icon)

            // PRIORITY_HIGH applies only before Android O. From O on, the channel's IMPORTANCE_LOW
            // set below decides how the notification is shown.
            builder.priority = NotificationCompat.PRIORITY_HIGH
            builder.setContentIntent(contentIntent)
            builder.setCustomContentView(remoteViews)
            // While paused the notification is not ongoing, so the user can swipe it away, which
            // sends the close action through closeIntent.
            builder.setOngoing(isPlaying); builder.setDeleteIntent(closeIntent)
        }.build()

        // From Android O a notification needs its channel to exist, and creating an existing
        // channel id again does no harm. startForeground also keeps the service in the foreground
        // there, while older versions only post the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW)

            notificationManager.createNotificationChannel(channel)

            service.startForeground(1234, notification)
        } else {
            notificationManager.notify(1234, notification)
        }
    }

    /**
     * Disposing first stops a pending art load from reposting the notification after it is
     * removed.
     */
    fun cancelNotification() {
        disposable?.dispose()
        notificationManager.cancel(1234)
    }

    fun updateNotification(isPlaying: Boolean, song:Song) {
        // The previous load is disposed so a slower, older result cannot overwrite this song's
        // notification.
        disposable?.dispose()

        disposable = Observable.fromCallable {
            // Glide's get() blocks until the bitmap is decoded, so the load sits inside
            // fromCallable and runs on the schedulers supplied by RxUtils. submit(100, 100)
            // requests a 100 by 100 bitmap, center-cropped.
            val path = "content://media/external/audio/media/${song.id}/albumart"
            Glide.with(context)
                    .asBitmap()
                    .load(path)
                    .apply(RequestOptions.centerCropTransform())
                    .submit(100, 100)
                    .get()
        }.compose(RxUtils.applySchedulersObservable())
        .subscribeWith(object : DisposableObserver<Bitmap>() {
            override fun onNext(t: Bitmap) {
                postNotification(song, isPlaying, t)
            }

            // Any failure, such as a song with no album art, still posts the notification, with
            // the default thumbnail.
            override fun onError(t: Throwable) {
                postNotification(song, isPlaying, null)
            }

            override fun onComplete() = Unit
        })
    }
}
