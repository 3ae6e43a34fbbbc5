// Stand-in for MPAndroidChart 3.x Legend: keeps its enabled flag (the stand-in chart draws no legend).
package com.github.mikephil.charting.components;

public final class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
