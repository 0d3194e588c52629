/*
 * Each toggle writes its flag straight onto a HistoryChartFragment. If the matching data set
 * already exists, the chart is redrawn at once with redraw(false), and the toggle is disabled
 * while that runs. If the set is still null, only the flag changes and nothing is redrawn. The
 * three kinds share one code shape and differ only in which flag and set they touch.
 */
package app.devices;

import android.widget.CompoundButton;


/**
 * One listener for several toggles, chosen by kind. Kinds 0, 1 and 2 switch highlighting of the
 * temperature, humidity and battery sets.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Any value other than 0, 1 or 2 makes onCheckedChanged do nothing at all, not even the cast.
     */
    public final int kind;
    public final Object target;

    /**
     * target must be a HistoryChartFragment, or the cast throws ClassCastException.
     */
    public CheckChangeListener(Object handler, int kind) {
        this.kind = kind;
        this.target = handler;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0:
                HistoryChartFragment chartFragmentT = (HistoryChartFragment) target;
                chartFragmentT.tempHighlightEnabled = isChecked;
                // The flag is stored before this check, so it is kept even when no redraw happens.
                if (chartFragmentT.tempSet != null) {
                    buttonView.setEnabled(false);
                    chartFragmentT.redraw(false);
                    buttonView.setEnabled(true);
                }
                break;
            case 1:
                HistoryChartFragment chartFragmentH = (HistoryChartFragment) target;
                chartFragmentH.humHighlightEnabled = isChecked;
                if (chartFragmentH.humSet != null) {
                    buttonView.setEnabled(false);
                    chartFragmentH.redraw(false);
                    buttonView.setEnabled(true);
                }
                break;
            case 2:
                HistoryChartFragment chartFragmentB = (HistoryChartFragment) target;
                chartFragmentB.batteryHighlightEnabled = isChecked;
                if (chartFragmentB.batterySet != null) {
                    buttonView.setEnabled(false);
                    chartFragmentB.redraw(false);
                    buttonView.setEnabled(true);
                }
                break;
        }
    }
}
