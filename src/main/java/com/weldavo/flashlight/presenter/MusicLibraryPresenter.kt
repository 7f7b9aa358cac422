/*
 * Builds the list of folders that hold music. queryMusicFolders reads every music row from the
 * media store. It skips clips of 5000 ms or less and counts the files in each parent folder.
 * loadMusicFolders runs that query on an IO thread and delivers the sorted folder list to the view
 * on the main thread. The subscription is registered so detachView can cancel it.
 */
package com.weldavo.flashlight.presenter

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import com.weldavo.flashlight.entity.MusicFolder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.TreeMap
import org.apache.commons.io.FilenameUtils

class MusicLibraryPresenter(private val context: Context, mvpView: MusicLibraryMvpView) : BasePresenter<MusicLibraryMvpView>(mvpView) {

    private fun closeCursor(cursor: Cursor?) {
        try {
            cursor?.close()
        } catch (e: Exception) {
            Log.e("tmessages", e.toString())
        }

    }

    /**
     * Counts music files per FilenameUtils.getFullPathNoEndSeparator of their path. The TreeMap
     * yields folders sorted by that key, each with its file count.
     */
    private fun queryMusicFolders(): List<MusicFolder> {
        val items: MutableList<MusicFolder> = ArrayList()
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // A null projection returns all columns; only DURATION and DATA are used below.
        val cursor: Cursor? = context.contentResolver.query(uri, null, "is_music != 0", null, null)

        try {
            var path: String
            var duration: String?

            val folderMap = TreeMap<String, Int>()

            // A null cursor or one with no rows leaves folderMap empty, so an empty list is
            // returned.
            if (cursor == null || !cursor.moveToFirst()) {
                // do nothing
            } else {

                val durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
                val pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)

                do {

                    path = cursor.getString(pathIndex)
                    duration = cursor.getString(durationIndex)

                    // Rows with no duration, or with 5000 ms or less (for example 4000), are not
                    // counted. A duration that fails to parse throws, and the catch then returns
                    // the still-empty list.
                    if (TextUtils.isEmpty(duration)) continue
                    if (Integer.parseInt(duration) <= 5000) continue

                    val folderPath = FilenameUtils.getFullPathNoEndSeparator(path)

                    // A folder seen for the first time starts at 0 and is stored as 1; each later
                    // file adds one.
                    var folderSize = folderMap[folderPath]

                    if (folderSize == null) {
                        folderSize = 0
                    }

                    folderSize++

                    folderMap[folderPath] = folderSize

                } while (cursor.moveToNext())
            }

            // TreeMap iterates in ascending key order, so folders come out sorted by path string,
            // for example "/a/music" before "/b".
            for (mapItem in folderMap) {
                items.add(MusicFolder(mapItem.key, mapItem.value))
            }


            // The cursor is closed on both the success and the failure path.
            closeCursor(cursor)
        } catch (e: Exception) {
            closeCursor(cursor)
            e.printStackTrace()
        }

        return items
    }

    fun loadMusicFolders() {
        getCompositeDisposable().add(Observable.fromCallable { queryMusicFolders() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { folders -> view?.showFolders(folders) }, Consumer { it.printStackTrace() })
        )
    }
}
