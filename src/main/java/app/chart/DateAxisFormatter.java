package app.chart;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * X labels of the history chart, whose values are epoch milliseconds: the time of day while the
 * chart spans a day or less, else date and time; by day, week, month or year once grouped so.
 */
public final class DateAxisFormatter extends ValueFormatter {
    public final LineChart chart;
    public final int groupType;

    public DateAxisFormatter(LineChart chart, int groupType) {
        this.chart = chart;
        this.groupType = groupType;
    }

    @Override
    public String getFormattedValue(float value) {
        String pattern;
        if (groupType >= 6) {
            pattern = "yyyy";
        } else if (groupType == 5) {
            pattern = "yyyy.MM";
        } else if (groupType >= 3) {
            pattern = "yyyy.MM.dd";
        } else if (chart.getXChartMax() - chart.getXChartMin() <= TimeUnit.DAYS.toMillis(1)) {
            pattern = "HH:mm";
        } else {
            pattern = "MM.dd HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date((long) value));
    }
}
