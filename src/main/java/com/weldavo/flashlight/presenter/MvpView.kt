package com.weldavo.flashlight.presenter

/**
 * Marker for the views that a BasePresenter drives.
 */
interface MvpView
