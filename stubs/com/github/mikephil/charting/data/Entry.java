// Stand-in for MPAndroidChart 3.x Entry: one (x, y) point.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class Entry {
    final float x;
    final float y;

    /** The icon is not drawn by the stand-in chart. */
    public Entry(float x, float y, Drawable icon) {
        this.x = x;
        this.y = y;
    }
}
