// Stand-in for the AChartEngine library, written for this project: the series an XYChart draws.
package org.achartengine.model;

import java.util.ArrayList;

public class XYMultipleSeriesDataset {
    private final ArrayList<XYSeries> mSeries = new ArrayList<XYSeries>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }

    public int getSeriesCount() {
        return mSeries.size();
    }
}
