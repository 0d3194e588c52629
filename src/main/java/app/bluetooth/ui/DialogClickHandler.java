/*
 * Routes a dialog button click to one of several actions chosen by type, with the two extras
 * holding that action's arguments. Type 0 starts flashing with a digest, 1 stores credentials, 2
 * picks a firmware, 3 connects to a BLE device to write a count, 4 reports a colour, and any other
 * type applies a date range to a history chart. Each type expects specific classes in the extras,
 * and a mismatch fails at the cast.
 */
package app.bluetooth.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.rarepebble.colorpicker.ColorPickerView;
import com.savvi.rangedatepicker.CalendarPickerView;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.ui.activity.DataSyncCallback;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;
import com.talrobex.mijiabt.ui.activity.WidgetConfigureActivity;
import com.talrobex.mijiabt.ui.activity.WriteIntCallback;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.BleManager;
import app.devices.HistoryChartFragment;
import app.dialog.Dialogs;
import app.util2.Preferences;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final Object extra1;
    public final Object extra2;
    /**
     * Selects the branch in onClick; negative values and values above 4 all fall to the chart
     * date-range branch.
     */
    public final int type;

    public DialogClickHandler(int type, Object extra1, Object extra2) {
        this.type = type;
        this.extra1 = extra1;
        this.extra2 = extra2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
            case 0:
                DeviceSettingsActivity.HomeSettingsFragment fragment = (DeviceSettingsActivity.HomeSettingsFragment) this.extra1;
                byte[] md5 = (byte[]) this.extra2;
                fragment.startFlashing(false, md5);
                return;
            case 1:
                CharSequence usr = (CharSequence) this.extra1;
                CharSequence pwd = (CharSequence) this.extra2;
                // Both values are stored as strings under fixed keys, which DialogShowListener
                // reads back to prefill the login fields; a null CharSequence is stored as the
                // text "null" by String.valueOf.
                Preferences.getDefaultPreferences().edit().putString("usr", String.valueOf(usr)).apply();
                Preferences.getDefaultPreferences().edit().putString("pwd", String.valueOf(pwd)).apply();
                return;
            case 2:
                DeviceSettingsActivity.HomeSettingsFragment firmwarePanel = (DeviceSettingsActivity.HomeSettingsFragment) this.extra1;
                List<DeviceSettingsActivity.HomeSettingsFragment.FirmwareItem> firmwareList = (List) this.extra2;
                // The last entry opens a file picker instead of a bundled firmware
                if (which == firmwareList.size() - 1) {
                    // With a list of three entries, which == 2 lands here; the picked file comes
                    // back to the fragment's onActivityResult with request code 9.
                    Intent fileIntent = new Intent("android.intent.action.GET_CONTENT");
                    fileIntent.setType("*/*");
                    firmwarePanel.startActivityForResult(fileIntent, 9);
                    return;
                }
                // Other positions read the bundled firmware from its raw resource and pass all its
                // bytes to confirmFirmware along with the activity.
                InputStream firmwareStream = firmwarePanel.getResources().openRawResource(firmwareList.get(which).rawResId);
                firmwarePanel.confirmFirmware(firmwarePanel.requireActivity(), DeviceSettingsActivity.readBytes(firmwareStream));
                return;
            case 3:
                DataSyncCallback dataSyncCallback = (DataSyncCallback) this.extra1;
                BleDevice holder = (BleDevice) this.extra2;
                // The fragment and count come from the DataSyncCallback, and a new
                // WriteIntCallback carries them into the connection attempt to the BleDevice in
                // extra2.
                DeviceSettingsActivity.HomeSettingsFragment settingsPanel = dataSyncCallback.fragment;
                int count = dataSyncCallback.count;
                BleManager gattConnector = BleManager.getInstance();
                WriteIntCallback callback = new WriteIntCallback(settingsPanel, count);
                gattConnector.connect(holder, callback);
                return;
            case 4:
                WidgetConfigureActivity.ColorPickerListener listener = (WidgetConfigureActivity.ColorPickerListener) this.extra1;
                ColorPickerView picker = (ColorPickerView) this.extra2;
                // A null listener makes the click do nothing.
                if (listener != null) {
                    listener.onColorChanged(picker);
                    return;
                }
                return;
            default:
                HistoryChartFragment chartFragment = (HistoryChartFragment) this.extra1;
                CalendarPickerView cp = (CalendarPickerView) this.extra2;
                List<Date> dates = cp.getSelectedDates();
                // With no dates selected, the dialog stays open and only a toast appears, but the
                // period label below is still rewritten from whatever range the fragment already
                // holds.
                if (dates.size() < 1) {
                    Dialogs.showToast(chartFragment.getActivity(), R.string.no_range_selected);
                } else {
                    chartFragment.rangeStart = Long.valueOf(dates.get(0).getTime());
                    // Example: selecting days 1 through 3 gives an end of day 3's midnight +
                    // 86,400,000 − 1 ms, which is 23:59:59.999 of day 3; a single day ends at the
                    // chart's lastTime instead.
                    if (dates.size() > 1) {
                        // the picked days are midnights: the range ends with the last day's end
                        chartFragment.rangeEnd = Long.valueOf(cp.getSelectedDates().get(cp.getSelectedDates().size() - 1).getTime() + TimeUnit.DAYS.toMillis(1) - 1);
                    } else {
                        long lastTime = chartFragment.lastTime;
                        chartFragment.rangeEnd = Long.valueOf(lastTime);
                    }
                    long start = chartFragment.rangeStart.longValue();
                    long firstTime = chartFragment.firstTime;
                    // The start is clamped to firstTime so the axis never begins before the first
                    // data point; the end is not clamped.
                    if (start < firstTime) {
                        chartFragment.rangeStart = Long.valueOf(firstTime);
                    }
                    dialog.dismiss();
                    // The axis bounds change only here; notifyDataSetChanged and invalidate make
                    // the chart redraw with them.
                    chartFragment.chart.getXAxis().setAxisMinimum(chartFragment.rangeStart.longValue());
                    chartFragment.chart.getXAxis().setAxisMaximum(chartFragment.rangeEnd.longValue());
                    chartFragment.chart.notifyDataSetChanged();
                    chartFragment.chart.invalidate();
                }
                TextView textView = chartFragment.periodButton;
                String pattern = "yyyy.MM.dd";
                String endText = "";
                // An unset bound prints as empty text, so the label may read " - " or show only
                // one side.
                String startText = chartFragment.rangeStart == null ? endText : new SimpleDateFormat(pattern, Locale.getDefault()).format(chartFragment.rangeStart);
                if (chartFragment.rangeEnd != null) {
                    endText = new SimpleDateFormat(pattern, Locale.getDefault()).format(chartFragment.rangeEnd);
                }
                textView.setText(String.format("%s - %s", startText, endText));
                return;
        }
    }
}
