package app.bluetooth.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.rarepebble.colorpicker.ColorPickerView;
import com.savvi.rangedatepicker.CalendarPickerView;
import com.talrobex.mijiabt.R;
// PENDING devsettings import com.talrobex.mijiabt.ui.activity.DataSyncCallback;
// PENDING devsettings import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;
import com.talrobex.mijiabt.ui.activity.WidgetConfigureActivity;
// PENDING devsettings import com.talrobex.mijiabt.ui.activity.WriteIntCallback;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// PENDING devsettings import app.ble.BluetoothDeviceHolder;
// PENDING devsettings import app.ble.GattConnector;
import app.devices.HistoryChartFragment;
import app.dialog.Dialogs;
import app.util2.Preferences;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final Object extra1;
    public final Object extra2;
    public final int type;

    public DialogClickHandler(int type, Object extra1, Object extra2) {
        this.type = type;
        this.extra1 = extra1;
        this.extra2 = extra2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
// PENDING devsettings             case 0:
// PENDING devsettings                 DeviceSettingsActivity.SettingsPanel fragment = (DeviceSettingsActivity.SettingsPanel) this.extra1;
// PENDING devsettings                 byte[] md5 = (byte[]) this.extra2;
// PENDING devsettings                 fragment.flashFirmware(false, md5);
// PENDING devsettings                 return;
// PENDING devsettings             case 1:
// PENDING devsettings                 CharSequence usr = (CharSequence) this.extra1;
// PENDING devsettings                 CharSequence pwd = (CharSequence) this.extra2;
// PENDING devsettings                 Preferences.getDefaultPreferences().edit().putString("usr", String.valueOf(usr)).apply();
// PENDING devsettings                 Preferences.getDefaultPreferences().edit().putString("pwd", String.valueOf(pwd)).apply();
// PENDING devsettings                 return;
// PENDING devsettings             case 2:
// PENDING devsettings                 DeviceSettingsActivity.SettingsPanel firmwarePanel = (DeviceSettingsActivity.SettingsPanel) this.extra1;
// PENDING devsettings                 ArrayList<DeviceSettingsActivity.SettingsPanel.FirmwareItem> firmwareList = (ArrayList) this.extra2;
// PENDING devsettings                 // The last entry opens a file picker instead of a bundled firmware
// PENDING devsettings                 if (which == firmwareList.size() - 1) {
// PENDING devsettings                     Intent fileIntent = new Intent("android.intent.action.GET_CONTENT");
// PENDING devsettings                     fileIntent.setType("*/*");
// PENDING devsettings                     firmwarePanel.startActivityForResult(fileIntent, 9);
// PENDING devsettings                     return;
// PENDING devsettings                 }
// PENDING devsettings                 InputStream firmwareStream = firmwarePanel.getResources().openRawResource(firmwareList.get(which).rawResId);
// PENDING devsettings                 firmwarePanel.confirmFirmware(firmwarePanel.requireActivity(), DeviceSettingsActivity.readStream(firmwareStream));
// PENDING devsettings                 return;
// PENDING devsettings             case 3:
// PENDING devsettings                 DataSyncCallback dataSyncCallback = (DataSyncCallback) this.extra1;
// PENDING devsettings                 BluetoothDeviceHolder holder = (BluetoothDeviceHolder) this.extra2;
// PENDING devsettings                 DeviceSettingsActivity.SettingsPanel settingsPanel = dataSyncCallback.activity;
// PENDING devsettings                 int count = dataSyncCallback.count;
// PENDING devsettings                 GattConnector gattConnector = GattConnector.GattConnectorHolder.INSTANCE;
// PENDING devsettings                 WriteIntCallback callback = new WriteIntCallback(settingsPanel, count);
// PENDING devsettings                 gattConnector.connect(holder, callback);
// PENDING devsettings                 return;
            case 4:
                WidgetConfigureActivity.ColorPickerListener listener = (WidgetConfigureActivity.ColorPickerListener) this.extra1;
                ColorPickerView picker = (ColorPickerView) this.extra2;
                if (listener != null) {
                    listener.onColorChanged(picker);
                    return;
                }
                return;
            default:
                HistoryChartFragment chartFragment = (HistoryChartFragment) this.extra1;
                CalendarPickerView cp = (CalendarPickerView) this.extra2;
                List<Date> dates = cp.getSelectedDates();
                if (dates.size() < 1) {
                    Dialogs.showToast(chartFragment.getActivity(), R.string.no_range_selected);
                } else {
                    chartFragment.rangeStart = Long.valueOf(dates.get(0).getTime());
                    if (dates.size() > 1) {
                        chartFragment.rangeEnd = Long.valueOf(cp.getSelectedDates().get(cp.getSelectedDates().size() - 1).getTime());
                    } else {
                        long lastTime = chartFragment.lastTime;
                        chartFragment.rangeEnd = Long.valueOf(lastTime);
                    }
                    long start = chartFragment.rangeStart.longValue();
                    long firstTime = chartFragment.firstTime;
                    if (start < firstTime) {
                        chartFragment.rangeStart = Long.valueOf(firstTime);
                    }
                    dialog.dismiss();
                    chartFragment.chart.getXAxis().setAxisMinimum(chartFragment.rangeStart.longValue());
                    chartFragment.chart.getXAxis().setAxisMaximum(chartFragment.rangeEnd.longValue());
                    chartFragment.chart.notifyDataSetChanged();
                    chartFragment.chart.invalidate();
                }
                TextView textView = chartFragment.periodButton;
                String str = "yyyy.MM.dd";
                String endText = "";
                String format = chartFragment.rangeStart == null ? endText : new SimpleDateFormat(str, Locale.getDefault()).format(chartFragment.rangeStart);
                if (chartFragment.rangeEnd != null) {
                    endText = new SimpleDateFormat(str, Locale.getDefault()).format(chartFragment.rangeEnd);
                }
                textView.setText(String.format("%s - %s", format, endText));
                return;
        }
    }
}
