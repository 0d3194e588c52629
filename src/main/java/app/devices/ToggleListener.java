/*
 * Checkbox listener that sets one chart offset in HistoryChartFragment to a fixed value when
 * checked and to zero when unchecked, then clears the data sets and redraws.
 */
package app.devices;

import android.widget.CompoundButton;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final int mode;
	public final HistoryChartFragment owner;
	public final float value;


	public ToggleListener(HistoryChartFragment _outer, float _value, int _mode) {
		mode = _mode;
		owner = _outer;
		value = _value;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Mode 0 sets tempOffset; every other mode sets humOffset.
		switch (mode) {
			case 0: {
				owner.tempOffset = isChecked ? value : 0.0F;
				owner.clearDataSets();
				owner.redraw(true);
				break;
			}
			default: {
				owner.humOffset = isChecked ? value : 0.0F;
				owner.clearDataSets();
				owner.redraw(true);
				break;
			}
		}
	}
}
