/*
 * Adds color lookup to activities and contexts through ContextCompat, and short toasts to
 * fragments.
 */
package com.weldavo.flashlight.util.extension

import android.app.Activity
import android.content.Context
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

fun Activity.getColorCompat(color: Int) = ContextCompat.getColor(this, color)
fun Context.getColorCompat(color: Int) = ContextCompat.getColor(this, color)

fun Fragment.showToast(text: String){
    // requireContext throws if the fragment is not attached.
    Toast.makeText(this.requireContext(),text,Toast.LENGTH_SHORT).show()
}
