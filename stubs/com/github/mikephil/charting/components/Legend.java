// Stand-in for MPAndroidChart 3.x Legend: the stand-in chart draws no legend, so switching it off does nothing.
package com.github.mikephil.charting.components;

public final class Legend {
    public void setEnabled(boolean enabled) {
    }
}
