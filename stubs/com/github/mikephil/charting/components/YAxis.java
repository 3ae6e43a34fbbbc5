// Stand-in for MPAndroidChart 3.x YAxis: keeps the minimum and maximum set on it, and the chart plots between them; it draws no axis, so the other settings do nothing.
package com.github.mikephil.charting.components;

public final class YAxis {
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;

    public void setEnabled(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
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
