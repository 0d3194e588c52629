/*
 * Formats floats with digit grouping and a fixed count of decimals. The constructor builds the
 * pattern once and reuses it for every call.
 */
package format;

import java.text.DecimalFormat;

public final class FixedPrecisionFormatter extends NumberFormatter {
  public final int decimals;
  public final DecimalFormat formatter;

  public FixedPrecisionFormatter(int numDecimals) {
    this.decimals = numDecimals;
    StringBuffer buf = new StringBuffer();
    // With 2 the pattern becomes "###,###,###,##0.00"; 0 or less leaves no fraction part.
    for (int i = 0; i < decimals; i++) {
      if (i == 0) {
        buf.append(".");
      }
      buf.append("0");
    }
    this.formatter = new DecimalFormat("###,###,###,##0" + buf.toString());
  }

  @Override public final String format(float number) {
    return formatter.format(number);
  }
}
