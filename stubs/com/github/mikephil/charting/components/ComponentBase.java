// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry here serves;
// a chart is a renderer, so this keeps the settings that the app makes and LineChart draws plainly.
package com.github.mikephil.charting.components;

public class ComponentBase {

    private boolean enabled = true;
    private int textColor = 0xFF000000;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
