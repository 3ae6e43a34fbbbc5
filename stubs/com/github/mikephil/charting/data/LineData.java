// Stand-in for MPAndroidChart 3.x LineData: the data sets a LineChart draws.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** The chart measures the data each time it draws, so nothing is cached to refresh here. */
    public void notifyDataChanged() {
    }

    /** The stand-in chart takes no touch, so nothing is ever highlighted. */
    public void setHighlightEnabled(boolean enabled) {
    }
}
