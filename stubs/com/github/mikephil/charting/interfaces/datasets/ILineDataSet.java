// Stand-in for MPAndroidChart (not on Maven Central): the data-set interface LineData holds.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
    void setValueTextColor(int color);
}
