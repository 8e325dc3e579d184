// Stand-in for the AChartEngine library, written for this project: a View that draws one XYChart,
// zooms its axis ranges and tells a handler after each draw.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
    /** what of the message sent to the after-draw handler. */
    private static final int MSG_AFTER_DRAW = 2899;
    private static final double ZOOM_RATE = 1.5;

    private final XYChart mChart;
    /** x min, x max, y min, y max as built, restored by zoomReset. */
    private final double[] mInitialRange;
    private Handler mAfterDrawHandler;

    public GraphicalView(Context context, XYChart chart) {
        super(context);
        mChart = chart;
        XYMultipleSeriesRenderer r = chart.getRenderer();
        mInitialRange = new double[] {r.getXAxisMin(), r.getXAxisMax(), r.getYAxisMin(), r.getYAxisMax()};
    }

    public XYChart getFirstXYChart() {
        return mChart;
    }

    public void setAfterDrawHandler(Handler handler) {
        mAfterDrawHandler = handler;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mChart.draw(canvas, getWidth(), getHeight());
        // One pending message covers any further draws made before it is handled.
        if (mAfterDrawHandler != null && !mAfterDrawHandler.hasMessages(MSG_AFTER_DRAW)) {
            mAfterDrawHandler.sendEmptyMessage(MSG_AFTER_DRAW);
        }
    }

    /** Redraws; may be called from any thread. */
    public void repaint() {
        postInvalidate();
    }

    /** The x value drawn at pixel px, counted from this view's left edge. */
    public double toRealPointX(int px) {
        return mChart.toRealX(px, getWidth());
    }

    public void zoomIn() {
        zoom(1 / ZOOM_RATE);
    }

    public void zoomOut() {
        zoom(ZOOM_RATE);
    }

    public void zoomReset() {
        setRange(mInitialRange[0], mInitialRange[1], mInitialRange[2], mInitialRange[3]);
    }

    /** Scales both visible ranges by factor about their centres. */
    private void zoom(double factor) {
        XYMultipleSeriesRenderer r = mChart.getRenderer();
        double cx = (r.getXAxisMin() + r.getXAxisMax()) / 2;
        double hx = (r.getXAxisMax() - r.getXAxisMin()) / 2 * factor;
        double cy = (r.getYAxisMin() + r.getYAxisMax()) / 2;
        double hy = (r.getYAxisMax() - r.getYAxisMin()) / 2 * factor;
        setRange(cx - hx, cx + hx, cy - hy, cy + hy);
    }

    private void setRange(double xMin, double xMax, double yMin, double yMax) {
        XYMultipleSeriesRenderer r = mChart.getRenderer();
        r.setXAxisMin(xMin);
        r.setXAxisMax(xMax);
        r.setYAxisMin(yMin);
        r.setYAxisMax(yMax);
        repaint();
    }
}
