// Stand-in for MPAndroidChart 3.x Description: keeps its enabled flag (the stand-in chart draws no description).
package com.github.mikephil.charting.components;

public final class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
