/*
 * Declares the screen callbacks for brightness restore, strobe controls and screen light.
 */
package com.weldavo.flashlight.presenter

interface MainMvpView : MvpView {

    fun restoreScreen(brightness: Int)

    fun hideStrobeControls()

    fun showScreenLight()
}
