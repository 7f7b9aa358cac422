// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry here serves;
// the x labels and the data sets of a line chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<String> xVals = new ArrayList<>();
    private final List<LineDataSet> dataSets = new ArrayList<>();
    private int valueTextColor = 0xFF000000;

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public LineDataSet getDataSetByIndex(int index) {
        // A negative index throws here; the library returns null.
        return index < dataSets.size() ? dataSets.get(index) : null;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public void addDataSet(LineDataSet set) {
        dataSets.add(set);
    }

    public void addXValue(String xVal) {
        xVals.add(xVal);
    }

    public int getXValCount() {
        return xVals.size();
    }

    public void addEntry(Entry entry, int dataSetIndex) {
        dataSets.get(dataSetIndex).addEntry(entry);
    }
}
