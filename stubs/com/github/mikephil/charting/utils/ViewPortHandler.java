// Stand-in for MPAndroidChart 3.x ViewPortHandler: handed to value formatters; nothing in the app reads it.
package com.github.mikephil.charting.utils;

public final class ViewPortHandler {
}
