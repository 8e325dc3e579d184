// Stand-in for the AChartEngine library, written for this project: one series of (x, y) points
// kept in ascending x order.
package org.achartengine.model;

import java.util.Arrays;

public class XYSeries {
    private double[] mX = new double[64];
    private double[] mY = new double[64];
    private int mCount = 0;

    /** Adds a point at its place in x order. */
    public void add(double x, double y) {
        insert(ceilingIndex(x), x, y);
    }

    /** Sets the y of the point at x in place, so the series keeps its size; a missing x is added. */
    public void modify(double x, double y) {
        int i = ceilingIndex(x);
        if (i < mCount && mX[i] == x) {
            mY[i] = y;
        } else {
            insert(i, x, y);
        }
    }

    public int getItemCount() {
        return mCount;
    }

    public double getX(int index) {
        return mX[index];
    }

    public double getY(int index) {
        return mY[index];
    }

    /** Index of the first point whose x is at or past x, or getItemCount() if there is none. */
    public int ceilingIndex(double x) {
        int lo = 0, hi = mCount;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (mX[mid] < x) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    private void insert(int i, double x, double y) {
        if (mCount == mX.length) {
            mX = Arrays.copyOf(mX, mCount * 2);
            mY = Arrays.copyOf(mY, mCount * 2);
        }
        System.arraycopy(mX, i, mX, i + 1, mCount - i);
        System.arraycopy(mY, i, mY, i + 1, mCount - i);
        mX[i] = x;
        mY[i] = y;
        mCount++;
    }
}
