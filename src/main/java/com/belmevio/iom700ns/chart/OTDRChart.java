package com.belmevio.iom700ns.chart;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.obbetec.fnms2.sor.SORAPI;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds the OTDR trace chart: x is the distance in km, y the level in dB.
 */
public class OTDRChart {
    /** The trace of the chart built last. */
    private XYSeries mSeries = new XYSeries();

    /**
     * Plots every point of sor (none when sor is null). Point i sits at
     * x = (i + start - 1) * sample_distance / 1000 km and y = point / -1000 dB, where start is the
     * "ForceStartIdx" extra info (1 when unset), the same keys the real-time refresh modifies.
     * topMargin is the free space in dB kept above the highest point of the trace.
     */
    public GraphicalView GetChartView(Context ctx, SORAPI sor, String title, double topMargin) {
        mSeries = new XYSeries();
        if (sor != null) {
            String startIdx = sor.get_extra_info("ForceStartIdx");
            int start = (startIdx == null || startIdx.isEmpty()) ? 1 : Integer.parseInt(startIdx.trim());
            double sampleDistance = sor.sample_distance();
            int count = sor.sample_cnt();
            for (int i = 0; i < count; i++) {
                mSeries.add((i + start - 1) * sampleDistance / 1000.0, sor.get_point(i) / -1000.0);
            }
        }
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(mSeries);

        double xMin = 0, xMax = 1, yMin = -1, yMax = 0;
        int count = mSeries.getItemCount();
        if (count > 0) {
            xMin = mSeries.getX(0);
            xMax = mSeries.getX(count - 1);
            yMin = yMax = mSeries.getY(0);
            for (int i = 1; i < count; i++) {
                yMin = Math.min(yMin, mSeries.getY(i));
                yMax = Math.max(yMax, mSeries.getY(i));
            }
        }
        yMax += topMargin;
        // A single point or a flat trace still gets a range to draw in.
        if (xMax <= xMin) xMax = xMin + 1;
        if (yMax <= yMin) yMin = yMax - 1;

        TDIServiceData data = TDIServiceData.getInstance();
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setChartTitle(title);
        renderer.setChartTitleTextSize(dp(data.mGraphTitleSize, dm));
        renderer.setLabelsTextSize(dp(data.mGraphLabelSize, dm));
        renderer.setAxisTitleTextSize(dp(data.mGraphLabelSize, dm));
        renderer.setLegendHeight((int) (dp(data.mGraphLabelSize, dm) * 2.5f));
        renderer.setMargins(new int[] {(int) dp(data.mGraphMarginTop, dm), (int) dp(data.mGraphMarginLeft, dm),
                (int) dp(data.mGraphMarginRight, dm), (int) dp(data.mGraphMarginBottom, dm)});
        renderer.setXTitle("km");
        renderer.setYTitle("dB");
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        // Theme 0 is the black theme; the colours are the ones the screens use for each theme.
        boolean black = _Global.getInstance().geTheme() == 0;
        renderer.setAxesColor(Color.parseColor(black ? "#ffffff" : "#646464"));
        renderer.setLabelsColor(Color.parseColor(black ? "#ffffff" : "#646464"));
        renderer.setGridColor(Color.parseColor(black ? "#40ffffff" : "#40646464"));
        renderer.setSeriesColor(Color.parseColor(black ? "#ffd325" : "#00947c"));

        return new GraphicalView(ctx, new XYChart(dataset, renderer));
    }

    /**
     * The trace's y at x km: that of the first point at or past x, or 0.0 past the last point, as
     * the marker's own touch code reads it.
     */
    public double getRealYValue(double x) {
        int i = mSeries.ceilingIndex(x);
        return i < mSeries.getItemCount() ? mSeries.getY(i) : 0.0;
    }

    private static float dp(int value, DisplayMetrics dm) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, dm);
    }
}
