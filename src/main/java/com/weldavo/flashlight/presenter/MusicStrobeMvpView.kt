/*
 * Declares the graph, threshold line and time bar operations a music strobe presenter drives on
 * its view.
 */
package com.weldavo.flashlight.presenter

import com.google.android.exoplayer2.ui.DefaultTimeBar

interface MusicStrobeMvpView : MvpView {

    fun showLimitLine(limitValue: Float)

    fun updateMaxValue(maxValue: Int)

    fun addEntry(currentFrequency: Int)

    fun getScrubPosition(): Long

    fun getTimeBar(): DefaultTimeBar
}
