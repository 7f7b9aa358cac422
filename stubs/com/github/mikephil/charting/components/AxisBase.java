// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry here serves;
// the settings that both axes share. Axis lines, grid lines and labels are not drawn.
package com.github.mikephil.charting.components;

public class AxisBase extends ComponentBase {

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setLabelCount(int count) {
    }
}
