// Stand-in for the AChartEngine library, written for this project: how an XYChart is drawn
// (title, margins, text sizes, colours) and the visible axis ranges.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

public class XYMultipleSeriesRenderer {
    private String mChartTitle = "";
    private float mChartTitleTextSize = 15;
    private String mXTitle = "";
    private String mYTitle = "";
    /** Pixels around the plot area: top, left, right, bottom. */
    private int[] mMargins = new int[] {20, 30, 10, 20};
    private float mLabelsTextSize = 10;
    private float mAxisTitleTextSize = 12;
    /** Pixels kept below the plot area (above the bottom margin) for the x labels and x title. */
    private int mLegendHeight = 30;
    private Paint.Align mYLabelsAlign = Paint.Align.RIGHT;
    private float mYLabelsPadding = 0;
    private float mYLabelsVerticalPadding = 0;
    private double mXAxisMin = 0;
    private double mXAxisMax = 1;
    private double mYAxisMin = 0;
    private double mYAxisMax = 1;
    private int mBackgroundColor = Color.TRANSPARENT;
    private int mAxesColor = Color.LTGRAY;
    private int mLabelsColor = Color.LTGRAY;
    private int mGridColor = Color.DKGRAY;
    private int mSeriesColor = Color.YELLOW;

    public String getChartTitle() { return mChartTitle; }
    public void setChartTitle(String title) { mChartTitle = title; }
    public float getChartTitleTextSize() { return mChartTitleTextSize; }
    public void setChartTitleTextSize(float size) { mChartTitleTextSize = size; }
    public String getXTitle() { return mXTitle; }
    public void setXTitle(String title) { mXTitle = title; }
    public String getYTitle() { return mYTitle; }
    public void setYTitle(String title) { mYTitle = title; }
    public int[] getMargins() { return mMargins; }
    public void setMargins(int[] margins) { mMargins = margins; }
    public float getLabelsTextSize() { return mLabelsTextSize; }
    public void setLabelsTextSize(float size) { mLabelsTextSize = size; }
    public float getAxisTitleTextSize() { return mAxisTitleTextSize; }
    public void setAxisTitleTextSize(float size) { mAxisTitleTextSize = size; }
    public int getLegendHeight() { return mLegendHeight; }
    public void setLegendHeight(int height) { mLegendHeight = height; }
    public Paint.Align getYLabelsAlign() { return mYLabelsAlign; }
    public void setYLabelsAlign(Paint.Align align) { mYLabelsAlign = align; }
    public float getYLabelsPadding() { return mYLabelsPadding; }
    /** Gap in pixels between the y labels and the y axis. */
    public void setYLabelsPadding(float padding) { mYLabelsPadding = padding; }
    public float getYLabelsVerticalPadding() { return mYLabelsVerticalPadding; }
    /** How far in pixels a y label's baseline sits below its grid line (negative: above). */
    public void setYLabelsVerticalPadding(float padding) { mYLabelsVerticalPadding = padding; }
    public double getXAxisMin() { return mXAxisMin; }
    public void setXAxisMin(double min) { mXAxisMin = min; }
    public double getXAxisMax() { return mXAxisMax; }
    public void setXAxisMax(double max) { mXAxisMax = max; }
    public double getYAxisMin() { return mYAxisMin; }
    public void setYAxisMin(double min) { mYAxisMin = min; }
    public double getYAxisMax() { return mYAxisMax; }
    public void setYAxisMax(double max) { mYAxisMax = max; }
    public int getBackgroundColor() { return mBackgroundColor; }
    public void setBackgroundColor(int color) { mBackgroundColor = color; }
    public int getAxesColor() { return mAxesColor; }
    public void setAxesColor(int color) { mAxesColor = color; }
    public int getLabelsColor() { return mLabelsColor; }
    public void setLabelsColor(int color) { mLabelsColor = color; }
    public int getGridColor() { return mGridColor; }
    public void setGridColor(int color) { mGridColor = color; }
    public int getSeriesColor() { return mSeriesColor; }
    public void setSeriesColor(int color) { mSeriesColor = color; }
}
