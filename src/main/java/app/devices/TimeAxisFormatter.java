/*
 * Formats chart x-axis values as time elapsed since the chart's minimum x, choosing the unit from
 * the chart's x range.
 */
package app.devices;

import com.talrobex.mijiabt.R;

import format.NumberFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeAxisFormatter extends NumberFormatter {

    public final HistoryChartFragment chart;

    public TimeAxisFormatter(HistoryChartFragment chartFragment) {
        chart = chartFragment;
    }

    @Override
    public final String format2(float value) {
        float diff = value - chart.chart.getXChartMin();
        float minToMax = chart.chart.getXChartMax() - chart.chart.getXChartMin();
        // under one minute shown in seconds, under one hour as mm:ss
        if (minToMax < 60000f) {
            // For example, a 45000 range with a value 12340 past the minimum gives 12.3 followed
            // by the short-second suffix.
            float seconds = diff / 1000f;
            return String.format(Locale.getDefault(), "%.1f%s", seconds, chart.getString(R.string.short_second));
        }
        // A diff of 125000 formats as 02:05; diff is read as milliseconds from the epoch.
        if (diff < 3600000f) return new SimpleDateFormat("mm:ss").format(new Date((long) diff));
        return new SimpleDateFormat("HH:mm").format(new Date((long) diff));
    }
}
