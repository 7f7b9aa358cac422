// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry here serves;
// the one colour that the app takes from it.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
