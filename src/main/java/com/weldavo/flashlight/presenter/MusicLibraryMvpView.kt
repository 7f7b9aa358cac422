/*
 * Declares the callback a presenter uses to display the music folders found.
 */
package com.weldavo.flashlight.presenter

import com.weldavo.flashlight.entity.MusicFolder

interface MusicLibraryMvpView : MvpView {

    fun showFolders(folders: List<MusicFolder>)
}
