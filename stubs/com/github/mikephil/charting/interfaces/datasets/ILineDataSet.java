// Stand-in for MPAndroidChart 3.x ILineDataSet: the type LineData holds; LineDataSet implements it.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
