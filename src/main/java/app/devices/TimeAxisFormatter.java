package app.devices;

import com.talrobex.mijiabt.R;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeAxisFormatter extends ValueFormatter {

    public final HistoryChartFragment fragment;

    public TimeAxisFormatter(HistoryChartFragment chartFragment) {
        fragment = chartFragment;
    }

    @Override
    public final String getFormattedValue(float value) {
        // Values are milliseconds from the chart's left edge. With a 45000 ms range, a diff of
        // 12340 prints 12.3 followed by the short-second label.
        float diff = value - fragment.chart.getXChartMin();
        float minToMax = fragment.chart.getXChartMax() - fragment.chart.getXChartMin();
        // under one minute shown in seconds, under one hour as mm:ss
        if (minToMax < 60000f) {
            float seconds = diff / 1000f;
            return String.format(Locale.getDefault(), "%.1f%s", seconds, fragment.getString(R.string.short_second));
        }
        // diff is a duration, so it is formatted in UTC (no zone offset added to it)
        SimpleDateFormat format = new SimpleDateFormat(diff < 3600000f ? "mm:ss" : "HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date((long) diff));
    }
}
