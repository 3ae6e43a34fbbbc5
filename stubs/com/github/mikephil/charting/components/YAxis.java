// Stand-in for MPAndroidChart 3.x YAxis: keeps the values set on it; the chart plots between the set minimum and maximum.
package com.github.mikephil.charting.components;

public final class YAxis {
    private boolean enabled = true;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }

    /** NaN until set: the data's own range is used then. */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    /** NaN until set: the data's own range is used then. */
    public float getAxisMaximum() {
        return axisMaximum;
    }
}
