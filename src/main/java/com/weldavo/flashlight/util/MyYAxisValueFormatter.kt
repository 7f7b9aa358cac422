/*
 * Formats chart Y-axis labels with at most two decimal places and no trailing zeros.
 */
package com.weldavo.flashlight.util

import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.formatter.YAxisValueFormatter

import java.text.DecimalFormat

class MyYAxisValueFormatter : YAxisValueFormatter {

    private val mFormat: DecimalFormat

    init {
        mFormat = DecimalFormat("#.##")
    }

    /**
     * For example, 3.14159f becomes "3.14" and 2.0f becomes "2".
     */
    override fun getFormattedValue(value: Float, yAxis: YAxis): String {
        return mFormat.format(value.toDouble())
    }
}
