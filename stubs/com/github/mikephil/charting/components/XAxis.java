// Stand-in for MPAndroidChart 3.x XAxis: the stand-in chart draws no axes, so its settings do nothing.
package com.github.mikephil.charting.components;

public final class XAxis {
    public void setEnabled(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setTextColor(int color) {
    }
}
