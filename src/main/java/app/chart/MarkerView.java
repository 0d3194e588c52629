/*
 * Chart marker that shows the highlighted entry. TempEntry points get the app's temperature unit,
 * any other entry gets a percent sign, and the second line reuses whatever formatter the chart's X
 * axis currently has.
 */
package app.chart;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.TempEntry;

import java.util.Locale;

/** The chart's marker: the selected point's value with its unit, and its x label. */
public final class MarkerView extends com.github.mikephil.charting.components.MarkerView {
    public final TextView content;

    public MarkerView(Context context) {
        super(context, R.layout.chart_marker);
        content = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        String unit = e instanceof TempEntry ? App.getTemperatureUnit() : "%";
        content.setText(String.format(Locale.getDefault(), "%.1f%s\n%s", e.getY(), unit,
            getChartView().getXAxis().getValueFormatter().getFormattedValue(e.getX())));
        // The super call comes after the text is set, so the marker is measured for the new
        // content.
        super.refreshContent(e, highlight);
    }
}
