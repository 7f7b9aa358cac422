/*
 * Loads the music files that sit directly in one folder and hands them to the view.
 * queryFolderSongs scans the media store on an IO thread. loadAllSongInFolder delivers the list on
 * the main thread and registers the subscription with the base class, so detachView can cancel it.
 */
package com.weldavo.flashlight.presenter

import android.content.Context
import android.provider.MediaStore
import com.weldavo.flashlight.entity.Song
import com.weldavo.flashlight.util.TimeUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.apache.commons.io.FilenameUtils

class FolderDetailPresenter(private val context: Context, mvpView: FolderDetailMvpView) : BasePresenter<FolderDetailMvpView>(mvpView) {

    /**
     * Scans every music row on external storage and keeps only rows where
     * FilenameUtils.getFullPathNoEndSeparator of the path equals folderPath, ignoring case.
     * Results keep the title-key sort order.
     */
    private fun queryFolderSongs(context: Context, folderPath: String): List<Song> {
        val items = ArrayList<Song>()
        // Only these five columns are read; the projection keeps the cursor small compared with
        // loading every column.
        val mediaColumns = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION)
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            mediaColumns, "is_music != 0", null,
            MediaStore.Audio.Media.TITLE_KEY)
        // A null cursor skips the loop, so the method returns an empty list; use closes the cursor
        // even if a row read throws.
        cursor?.use { cur ->
            val idIndex = cur.getColumnIndex(MediaStore.Audio.Media._ID)
            val artistIndex = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST)
            val nameIndex = cur.getColumnIndex(MediaStore.Audio.Media.TITLE)
            val pathIndex = cur.getColumnIndex(MediaStore.Audio.Media.DATA)
            val durationIndex = cur.getColumnIndex(MediaStore.Audio.Media.DURATION)

            while (cur.moveToNext()) {
                val id = cur.getInt(idIndex)
                val artist = cur.getString(artistIndex)
                val name = cur.getString(nameIndex)
                val duration = cur.getLong(durationIndex)
                val path = cur.getString(pathIndex)
                // getFullPathNoEndSeparator strips the file name, so "/music/rock/a.mp3" gives
                // "/music/rock". Files in subfolders of folderPath therefore do not match.
                if (folderPath.equals(FilenameUtils.getFullPathNoEndSeparator(path), ignoreCase = true)) {
                    val song = Song(id, artist, name, path)
                    // The album field is reused to carry the formatted duration text, while the
                    // raw milliseconds go into duration.
                    song.album = TimeUtil.formatDuration(duration)
                    song.duration = duration
                    items.add(song)
                }
            }
        }
        return items
    }

    fun loadAllSongInFolder(folderPath: String) {
        // If the view was detached before the result arrives, view is null and the songs are
        // silently dropped; errors are only printed.
        getCompositeDisposable().add(Observable.fromCallable { queryFolderSongs(context, folderPath) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { songs -> view?.showSongs(songs) }, Consumer { it.printStackTrace() })
        )
    }
}
