// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry here serves;
// the x axis keeps its settings only.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
