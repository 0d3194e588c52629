// Stand-in for MPAndroidChart (not on Maven Central): the data sets a LineChart draws.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets = new ArrayList<>();
    private float xMin = Float.MAX_VALUE;
    private float xMax = -Float.MAX_VALUE;
    private final float[] yMin = {Float.MAX_VALUE, Float.MAX_VALUE};
    private final float[] yMax = {-Float.MAX_VALUE, -Float.MAX_VALUE};

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public void addDataSet(ILineDataSet set) {
        if (set != null) {
            dataSets.add(set);
            notifyDataChanged();
        }
    }

    public boolean removeDataSet(ILineDataSet set) {
        boolean removed = set != null && dataSets.remove(set);
        if (removed) {
            notifyDataChanged();
        }
        return removed;
    }

    public boolean contains(ILineDataSet set) {
        return set != null && dataSets.contains(set);
    }

    /** Recomputes the bounds of all points, y per axis side. */
    public void notifyDataChanged() {
        xMin = yMin[0] = yMin[1] = Float.MAX_VALUE;
        xMax = yMax[0] = yMax[1] = -Float.MAX_VALUE;
        for (ILineDataSet s : dataSets) {
            LineDataSet set = (LineDataSet) s;
            int side = set.getAxisDependency().ordinal();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin[side] = Math.min(yMin[side], e.getY());
                yMax[side] = Math.max(yMax[side], e.getY());
            }
        }
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    /**
     * When no point uses this side, the result is Float.MAX_VALUE (and getYMax gives
     * -Float.MAX_VALUE), unlike MPAndroidChart, which then returns the other side's bound.
     */
    public float getYMin(YAxis.AxisDependency side) {
        return yMin[side.ordinal()];
    }

    public float getYMax(YAxis.AxisDependency side) {
        return yMax[side.ordinal()];
    }
}
