/*
 * Formats floats with digit grouping and a decimal count that setDecimals can change at any time;
 * format uses the pattern set last.
 */
package format;

import java.text.DecimalFormat;

public final class ReconfigurableFormatter extends NumberFormatter {
  public DecimalFormat formatter;

  public ReconfigurableFormatter(int numDecimals) {
    setDecimals(numDecimals);
  }

  public final void setDecimals(int decimals) {
    StringBuffer buf = new StringBuffer();
    // Three decimals yields "###,###,###,##0.000"; zero or less gives whole numbers.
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
