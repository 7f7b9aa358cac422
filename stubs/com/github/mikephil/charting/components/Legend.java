// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry here serves;
// the legend keeps only whether it is shown.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
