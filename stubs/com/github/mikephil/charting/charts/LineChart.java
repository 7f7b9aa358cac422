// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry here serves;
// it keeps the data and the axes, and draws the visible points as a polyline with the limit lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {

    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private boolean dragEnabled = true;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float lowestVisibleX = 0f;
    private float extraTopOffset = 0f;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        postInvalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /** The description is not drawn, and touch, scaling and zoom are not handled. */
    public void setDescription(String description) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setExtraTopOffset(float offset) {
        extraTopOffset = offset;
    }

    /**
     * This only schedules a redraw; MPAndroidChart's notifyDataSetChanged also recomputes the axis
     * ranges and offsets from the data.
     */
    public void notifyDataSetChanged() {
        postInvalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
    }

    public void moveViewToX(float xValue) {
        lowestVisibleX = Math.max(0f, xValue);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float max = axisLeft.getAxisMaximum();
        float top = extraTopOffset;
        float height = getHeight() - top;
        if (data == null || max <= 0 || height <= 0) return;
        float range = Math.min(visibleXRangeMaximum, Math.max(1, data.getXValCount()));
        float step = getWidth() / range;
        // Every set is scaled by the left axis's maximum whatever its axis dependency, and the
        // right axis is never used; MPAndroidChart plots each set against the axis it depends on.
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            float lastX = -1, lastY = -1;
            for (Entry entry : set.getEntries()) {
                if (entry.getXIndex() < lowestVisibleX) continue;
                float x = (entry.getXIndex() - lowestVisibleX) * step;
                float y = top + height * (1 - Math.min(entry.getVal(), max) / max);
                if (lastX >= 0) canvas.drawLine(lastX, lastY, x, y, paint);
                lastX = x;
                lastY = y;
            }
        }
        for (LimitLine line : axisLeft.getLimitLines()) {
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(line.getLineWidth());
            float y = top + height * (1 - Math.min(line.getLimit(), max) / max);
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }
}
