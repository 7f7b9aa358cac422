/*
 * Loads a URL into an ImageView with Glide, showing one placeholder drawable while loading, on
 * error and when the URL is null.
 */
package com.weldavo.flashlight.util.extension

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.weldavo.flashlight.R

fun ImageView.loadImage(url: String?, placeHolder: Int = R.drawable.ic_flash_auto_black_24dp) {
    Glide.with(context!!)
            .load(url)
            .placeholder(placeHolder)
            .error(placeHolder)
            .fallback(placeHolder)
            .into(this)
}
