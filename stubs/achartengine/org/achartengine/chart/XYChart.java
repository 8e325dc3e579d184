// Stand-in for the AChartEngine library, written for this project: draws the series of a dataset
// as lines over a grid with labelled axes and a title, within the renderer's axis ranges.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Locale;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class XYChart {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /** The x value drawn at pixel px of a chart drawn width pixels wide. */
    public double toRealX(float px, int width) {
        int[] m = mRenderer.getMargins();
        double xMin = mRenderer.getXAxisMin();
        double xMax = mRenderer.getXAxisMax();
        return xMin + (px - m[1]) * (xMax - xMin) / Math.max(1, width - m[1] - m[2]);
    }

    public void draw(Canvas canvas, int width, int height) {
        XYMultipleSeriesRenderer r = mRenderer;
        int[] m = r.getMargins();
        float left = m[1];
        float top = m[0];
        float right = width - m[2];
        float bottom = height - m[3] - r.getLegendHeight();
        double xMin = r.getXAxisMin(), xMax = r.getXAxisMax();
        double yMin = r.getYAxisMin(), yMax = r.getYAxisMax();
        if (right <= left || bottom <= top || !(xMax > xMin) || !(yMax > yMin)) {
            return;
        }
        double xScale = (right - left) / (xMax - xMin);
        double yScale = (bottom - top) / (yMax - yMin);

        canvas.drawColor(r.getBackgroundColor());
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(0);

        // Grid lines and labels at round steps of the visible ranges.
        mPaint.setTextSize(r.getLabelsTextSize());
        double step = niceStep(xMax - xMin, 6);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (long k = (long) Math.ceil(xMin / step); k * step <= xMax; k++) {
            double v = k * step;
            float px = (float) (left + (v - xMin) * xScale);
            mPaint.setColor(r.getGridColor());
            canvas.drawLine(px, top, px, bottom, mPaint);
            mPaint.setColor(r.getLabelsColor());
            canvas.drawText(format(v, step), px, bottom + r.getLabelsTextSize() * 1.2f, mPaint);
        }
        step = niceStep(yMax - yMin, 5);
        mPaint.setTextAlign(r.getYLabelsAlign());
        for (long k = (long) Math.ceil(yMin / step); k * step <= yMax; k++) {
            double v = k * step;
            float py = (float) (bottom - (v - yMin) * yScale);
            mPaint.setColor(r.getGridColor());
            canvas.drawLine(left, py, right, py, mPaint);
            mPaint.setColor(r.getLabelsColor());
            canvas.drawText(format(v, step), left - r.getYLabelsPadding(), py + r.getYLabelsVerticalPadding(), mPaint);
        }

        // Axes, then the axis titles at the axes' far ends and the chart title centred on top.
        mPaint.setColor(r.getAxesColor());
        canvas.drawLine(left, top, left, bottom, mPaint);
        canvas.drawLine(left, bottom, right, bottom, mPaint);
        mPaint.setColor(r.getLabelsColor());
        mPaint.setTextSize(r.getAxisTitleTextSize());
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(r.getXTitle(), right, bottom + r.getLabelsTextSize() * 1.2f + r.getAxisTitleTextSize() * 1.2f, mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(r.getYTitle(), left + r.getAxisTitleTextSize() / 2, top - r.getAxisTitleTextSize() * 0.4f, mPaint);
        mPaint.setTextSize(r.getChartTitleTextSize());
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(r.getChartTitle(), (left + right) / 2, (top + r.getChartTitleTextSize()) / 2, mPaint);

        // Each series as one line through its points in the visible x range (plus one point on
        // either side so the line runs to the plot edges), clipped to the plot area.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(r.getSeriesColor());
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            int count = series.getItemCount();
            int first = Math.max(0, series.ceilingIndex(xMin) - 1);
            mPath.reset();
            for (int i = first; i < count; i++) {
                float px = (float) (left + (series.getX(i) - xMin) * xScale);
                float py = (float) (bottom - (series.getY(i) - yMin) * yScale);
                if (i == first) {
                    mPath.moveTo(px, py);
                } else {
                    mPath.lineTo(px, py);
                }
                if (series.getX(i) > xMax) {
                    break;
                }
            }
            canvas.drawPath(mPath, mPaint);
        }
        canvas.restore();
    }

    /** A step of 1, 2 or 5 times a power of ten giving about count steps over range. */
    private static double niceStep(double range, int count) {
        double raw = range / count;
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / mag;
        return (n < 1.5 ? 1 : n < 3.5 ? 2 : n < 7.5 ? 5 : 10) * mag;
    }

    private static String format(double value, double step) {
        int digits = Math.max(0, (int) -Math.floor(Math.log10(step)));
        return String.format(Locale.getDefault(), "%." + digits + "f", value);
    }
}
