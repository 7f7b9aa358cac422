/*
 * Serializable list of songs with a cursor; previous() and next() wrap around at either end and
 * shuffle() jumps to a random index.
 */
package com.weldavo.flashlight.entity

import java.io.Serializable
import java.util.Random

class Playlist(songList: List<Song>, index: Int) : Serializable {

    val songs: List<Song> = songList

    var currentIndex: Int = index
        private set

    val currentSong: Song
        get() = songs[currentIndex]

    val size: Int
        get() = songs.size

    fun previous() {
        var index = currentIndex
        // From index 0, previous() goes to the last index, e.g. size 5 gives 4.
        if (index == 0) {
            index = songs.size
        }

        currentIndex = index - 1
    }

    fun next() {
        currentIndex = if (currentIndex == songs.size - 1) {
            0
        } else {
            currentIndex + 1
        }
    }

    fun shuffle() {
        val random = Random()
        currentIndex = random.nextInt(songs.size)
    }
}
