// Stand-in for MPAndroidChart 3.x XAxis: keeps the values set on it (the stand-in chart draws no axes).
package com.github.mikephil.charting.components;

public final class XAxis {
    private boolean enabled = true;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int textColor;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }
}
