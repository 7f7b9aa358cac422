/*
 * Declares the callback a presenter uses to display a folder's songs.
 */
package com.weldavo.flashlight.presenter

import com.weldavo.flashlight.entity.Song

interface FolderDetailMvpView : MvpView {

    fun showSongs(songs: List<Song>)
}
