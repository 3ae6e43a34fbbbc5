// Stand-in for MPAndroidChart 3.x Description: the stand-in chart draws no description, so switching it off does nothing.
package com.github.mikephil.charting.components;

public final class Description {
    public void setEnabled(boolean enabled) {
    }
}
