// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry here serves;
// the settings that both axes share.
package com.github.mikephil.charting.components;

public class AxisBase extends ComponentBase {

    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private int labelCount = 6;

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }
}
