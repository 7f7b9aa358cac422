// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry here serves;
// turns a value of the y axis into its label.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public interface YAxisValueFormatter {

    String getFormattedValue(float value, YAxis yAxis);
}
