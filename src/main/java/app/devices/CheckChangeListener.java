/*
 * Routes a checked-state change to one of four handlers chosen by an integer kind fixed at
 * construction. Kinds 0, 1 and 2 each set one highlight flag on a HistoryChartFragment and may
 * redraw its chart. Any other kind forwards the change from a Chip to listeners stored on that
 * chip.
 */
package app.devices;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;
import com.google.android.material.internal.MaterialCheckable;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Selects the branch in onCheckedChanged; target must be of the type that branch casts to, or
     * the cast throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public CheckChangeListener(Object handler, int kind) {
        this.kind = kind;
        this.target = handler;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0:
                HistoryChartFragment chartFragmentT = (HistoryChartFragment) target;
                // The flag is written even when the matching data set is null; the chart is
                // redrawn only once that set exists, with the button disabled until redraw
                // returns.
                chartFragmentT.tempHighlightEnabled = isChecked;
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
            default:
                // forwards a chip's check change to both of its listeners
                Chip chip = (Chip) target;
                // Each of the two listeners is null-checked on its own; the first receives the
                // chip as its source, the second the button view that raised the event.
                MaterialCheckable.OnCheckedChangeListener<Chip> listener = chip.ሓ;
                if (listener != null) {
                    listener.onCheckedChanged(chip, isChecked);
                }
                CompoundButton.OnCheckedChangeListener listener2 = chip.ଯ;
                if (listener2 != null) {
                    listener2.onCheckedChanged(buttonView, isChecked);
                }
                break;
        }
    }
}
