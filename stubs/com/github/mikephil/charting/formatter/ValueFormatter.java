// Stand-in for MPAndroidChart (not on Maven Central): turns an axis or point value into its label.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return new DecimalFormat("###,###,###,##0.#").format(value);
    }
}
