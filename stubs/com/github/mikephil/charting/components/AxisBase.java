// Stand-in for MPAndroidChart (not on Maven Central): bounds, labels and grid of one axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter;
    private boolean drawGridLines = true;
    private int labelCount = 6;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private boolean customAxisMin;
    private boolean customAxisMax;
    private float customMin;
    private float customMax;
    /** The bounds in use: the ones set, else the data's (see calculate). */
    public float mAxisMinimum;
    public float mAxisMaximum;

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        if (valueFormatter == null) {
            valueFormatter = new ValueFormatter() {
            };
        }
        return valueFormatter;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setLabelCount(int count) {
        labelCount = Math.max(2, Math.min(25, count));
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
        granularityEnabled = true;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        customMin = mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customAxisMax = true;
        customMax = mAxisMaximum = max;
    }

    public void resetAxisMinimum() {
        customAxisMin = false;
    }

    public void resetAxisMaximum() {
        customAxisMax = false;
    }

    /** Takes the data's bounds where none was set; a span under the granularity is widened to it. */
    public void calculate(float dataMin, float dataMax) {
        // Any span smaller than the granularity, or smaller than 1 when granularity is off, is
        // widened here; MPAndroidChart widens only a zero span, by 1 on each side.
        float min = customAxisMin ? customMin : dataMin;
        float max = customAxisMax ? customMax : dataMax;
        float least = granularityEnabled ? granularity : 1f;
        if (max - min < least) {
            if (!customAxisMax) {
                max = min + least;
            } else {
                min = max - least;
            }
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }
}
