/*
 * Renders home-screen widgets that show one BLE sensor's name, temperature, humidity, battery and
 * last-seen time, each widget styled by per-widget settings read through WidgetConfigureActivity.
 * onUpdate hands every widget id to updateAppWidget with a null device, so the device is resolved
 * from the widget's stored MAC; because updateAppWidget is public and static, other code can also
 * push a fresh reading directly. onEnabled and onDisabled switch the WidgetProviderUpdater
 * component on when the first widget is added and off after the last is removed. onDeleted clears
 * a removed widget's keys from the "WidgetConfig" preferences. Taps open MainActivity,
 * WidgetConfigureActivity or PurchaseActivity through PendingIntents keyed by widget id.
 */
package com.talrobex.mijiabt.receiver;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.ui.activity.MainActivity;
import com.talrobex.mijiabt.ui.activity.PurchaseActivity;
import com.talrobex.mijiabt.ui.activity.WidgetConfigureActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.device.db.DeviceRecord;

import app.ble.AppLog;

import util.ViewUtils;

import app.util2.Notifications;
import app.util2.Preferences;

import app.ble2.DeviceManager;

import service.ServiceChecker;

public class MyAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "MyAppWidgetProvider";

    /**
     * Builds and pushes the full RemoteViews for one widget. A null device is looked up from the
     * widget's stored MAC. With neither, only the default name, colours, Bluetooth icon and
     * visibility settings are applied.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, BleDevice device) {
        AppLog.debug(TAG, "updateAppWidget appWidgetId=" + appWidgetId);

        // The stored MAC is read even when a device is passed in, but it is only used to fill in a
        // missing device.
        String deviceMac = WidgetConfigureActivity.getDeviceMac(context, appWidgetId);

        if (device == null && deviceMac != null) {
            // The device manager's entry for this MAC supplies the device, so a caller with only a
            // widget id still gets live readings.
            device = DeviceManager.getInstance().getOrAddDevice(deviceMac).device;
        }

        final String packageName = context.getPackageName();
        int widgetLayoutType = WidgetConfigureActivity.getWidgetLayout(context, appWidgetId);
        int layoutRes;
        // A layout type of 1 selects widget2, 2 selects widget3, and any other value falls back to
        // the plain widget layout.
        if (widgetLayoutType == 1) {
            layoutRes = R.layout.widget2;
        } else {
            if (widgetLayoutType == 2) {
                layoutRes = R.layout.widget3;
            } else {
                layoutRes = R.layout.widget;
            }
        }
        // The RemoteViews object collects every change below; nothing reaches the home screen
        // until the final updateAppWidget call.
        final RemoteViews remoteViews = new RemoteViews(packageName, layoutRes);
        int backgroundColor = WidgetConfigureActivity.getBackgroundColor(context, appWidgetId);
        remoteViews.setInt(R.id.widget, "setBackgroundColor", backgroundColor);
        // Tapping anywhere on the widget opens MainActivity with the action "chart" and this
        // widget's id as an extra.
        remoteViews.setOnClickPendingIntent(R.id.widget, getActivityPendingIntent(context, MainActivity.class, appWidgetId, "chart"));
        // A null device or a device with an empty name both fall back to the default name string.
        String showName = device == null ? null : device.getName();
        if (TextUtils.isEmpty(showName)) {
            showName = App.app.getString(R.string.default_device_name);
        }
        remoteViews.setTextViewText(R.id.tvDeviceName, showName);
        int textColor = WidgetConfigureActivity.getTextColor(context, appWidgetId);

        // The settings and Bluetooth icons are tinted with the text colour so they match the text
        // on any background.
        remoteViews.setInt(R.id.ivWidgetSettings, "setColorFilter", textColor);
        remoteViews.setInt(R.id.ivBluetooth, "setColorFilter", textColor);
        if (device != null) {
            AppDatabaseRoom database = AppDatabaseRoom.getInstance(context);
            // The stored record, if one exists, supplies the display name and the calibration
            // offsets; with no record both offsets are 0.
            DeviceRecord rec = database.deviceDao().findByMac(device.getAddress());
            String name = App.getDeviceName(rec, device);
            remoteViews.setTextViewText(R.id.tvDeviceName, name);

            float offsetTemp = (rec == null) ? 0 : rec.getOffsetTemp();
            remoteViews.setTextViewText(R.id.appwidget_temp, App.formatTemperatureReading(device.getTempValues(), offsetTemp));

            float offsetHum = (rec == null) ? 0 : rec.getOffsetHum();
            remoteViews.setTextViewText(R.id.appwidget_hum, App.formatPercent(device.getTempValues(), offsetHum));

            // Battery text is set only when the reading reports a battery level, for example
            // "87%"; otherwise the text is set to null.
            remoteViews.setTextViewText(R.id.appwidget_bat, device.getTempValues().hasBattery() ? device.getTempValues().battery_level + "%" : null);

            remoteViews.setTextColor(R.id.tvDeviceLastSeen, textColor);
            Locale locale = Locale.getDefault();
            SimpleDateFormat format = new SimpleDateFormat("MM.dd HH:mm:ss", locale);
            long lastSeen = device.getLastSeen();
            // last seen is kept as elapsed realtime, shift it to wall clock time
            long time = App.getCurrentTime() - SystemClock.elapsedRealtime() + lastSeen;
            // Example: with App.getCurrentTime() at 1,000,000 ms, elapsedRealtime at 500,000 ms
            // and lastSeen at 480,000 ms, the shown time is 980,000 ms, 20 seconds before now.
            final String dateString = format.format(new Date(time));
            remoteViews.setTextViewText(R.id.tvDeviceLastSeen, dateString);
            // The settings icon becomes clickable only when a device is known; without one it has
            // no click action.
            remoteViews.setOnClickPendingIntent(R.id.ivWidgetSettings, getActivityPendingIntent(context, WidgetConfigureActivity.class, appWidgetId, null));

        }
        boolean bluetoothEnabled = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != bluetoothAdapter) {
            bluetoothEnabled = bluetoothAdapter.isEnabled();
        }
        // The Bluetooth icon acts as a warning: it is shown when Bluetooth is off or the phone has
        // no adapter, and hidden while Bluetooth is on.
        remoteViews.setViewVisibility(R.id.ivBluetooth, bluetoothEnabled ? View.GONE : View.VISIBLE);

        // The same size in sp is applied to the three value texts and to their heading views
        // below.
        int tsize = WidgetConfigureActivity.getTextSize(context, appWidgetId);
        boolean isVisible = WidgetConfigureActivity.isNameVisible(context, appWidgetId);
        remoteViews.setViewVisibility(R.id.tvDeviceName, ViewUtils.toVisibility(isVisible));
        remoteViews.setTextColor(R.id.tvDeviceName, textColor);
        remoteViews.setTextViewTextSize(R.id.appwidget_temp, TypedValue.COMPLEX_UNIT_SP, tsize);
        remoteViews.setTextColor(R.id.appwidget_temp, textColor);
        remoteViews.setViewVisibility(R.id.appwidget_temp, ViewUtils.toVisibility(WidgetConfigureActivity.isTempVisible(context, appWidgetId)));
        remoteViews.setTextViewTextSize(R.id.appwidget_hum, TypedValue.COMPLEX_UNIT_SP, tsize);
        remoteViews.setTextColor(R.id.appwidget_hum, textColor);
        remoteViews.setViewVisibility(R.id.appwidget_hum, ViewUtils.toVisibility(WidgetConfigureActivity.isHumVisible(context, appWidgetId)));
        remoteViews.setTextViewTextSize(R.id.appwidget_bat, TypedValue.COMPLEX_UNIT_SP, tsize);
        remoteViews.setTextColor(R.id.appwidget_bat, textColor);
        remoteViews.setViewVisibility(R.id.appwidget_bat, ViewUtils.toVisibility(WidgetConfigureActivity.isBatVisible(context, appWidgetId)));
        // Any exception thrown while styling the three heading views is swallowed, so the
        // remaining steps and the final push still run.
        try {
            remoteViews.setTextViewTextSize(R.id.tvTempHead, TypedValue.COMPLEX_UNIT_SP, tsize);
            remoteViews.setTextColor(R.id.tvTempHead, textColor);
            remoteViews.setViewVisibility(R.id.tvTempHead, ViewUtils.toVisibility(WidgetConfigureActivity.isTempVisible(context, appWidgetId)));
            remoteViews.setTextViewTextSize(R.id.tvHumHead, TypedValue.COMPLEX_UNIT_SP, tsize);
            remoteViews.setTextColor(R.id.tvHumHead, textColor);
            remoteViews.setViewVisibility(R.id.tvHumHead, ViewUtils.toVisibility(WidgetConfigureActivity.isHumVisible(context, appWidgetId)));
            remoteViews.setTextViewTextSize(R.id.tvBatHead, TypedValue.COMPLEX_UNIT_SP, tsize);
            remoteViews.setTextColor(R.id.tvBatHead, textColor);
            remoteViews.setViewVisibility(R.id.tvBatHead, ViewUtils.toVisibility(WidgetConfigureActivity.isBatVisible(context, appWidgetId)));
        } catch (Exception all) {
            // ignored
        }

        if(!App.isProVersion()) {
            // If "fwid" was never stored it defaults to 0, so the week is counted from the epoch
            // and the check below passes at once.
            final long firstWidget = Preferences.getDefaultPreferences().getLong("fwid", 0L);
            // one week after the first widget
            if(firstWidget + 604800000L < App.getCurrentTime()) {
                // Once the week has passed, the readings are hidden and only the warning text
                // shows, and tapping it opens PurchaseActivity with the action "shop".
                remoteViews.setViewVisibility(R.id.widgetMainContent, View.GONE);
                remoteViews.setViewVisibility(R.id.tvWarn, View.VISIBLE);
                remoteViews.setOnClickPendingIntent(R.id.tvWarn, getActivityPendingIntent(context, PurchaseActivity.class, appWidgetId,
                        "shop"));
            }
        }
        // This runs after the last-seen date was set, so when the service is not running the
        // warning replaces the date.
        if (!ServiceChecker.isServiceRunning(App.getApp())) {
            remoteViews.setTextViewText(R.id.tvDeviceLastSeen, context.getString(R.string.warn_service_not_running));
        }

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * The widget id is used as the request code, so each widget gets its own PendingIntent;
     * intents for one widget stay separate because their target activities or actions differ, and
     * extras alone would not tell them apart.
     */
    public static PendingIntent getActivityPendingIntent(Context context, Class<? extends Activity> activityClass, int appWidgetId, String action) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // A null or empty action leaves the intent without an action.
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        return PendingIntent.getActivity(context, appWidgetId, intent, Notifications.getPendingIntentFlags());
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        AppLog.debug(TAG, "onDeleted");
        // For each deleted id, every per-widget key is built from that id's prefix plus a fixed
        // suffix and removed in one edit; apply() writes asynchronously.
        final int n = appWidgetIds.length;
        for (int i = 0; i < n; i++) {
            context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE).edit()
                    .remove(WidgetConfigureActivity.getKeyPrefix(appWidgetIds[i]) + "mac")
                    .remove(WidgetConfigureActivity.getKeyPrefix(appWidgetIds[i]) + "time")
                    .remove(WidgetConfigureActivity.getKeyPrefix(appWidgetIds[i]) + "vname")
                    .remove(WidgetConfigureActivity.getKeyPrefix(appWidgetIds[i]) + "vtemp")
                    .remove(WidgetConfigureActivity.getKeyPrefix(appWidgetIds[i]) + "vhum")
                    .remove(WidgetConfigureActivity.getKeyPrefix(appWidgetIds[i]) + "vbat")
                    .remove(WidgetConfigureActivity.getKeyPrefix(appWidgetIds[i]) + "tsize")
                    .remove(WidgetConfigureActivity.getKeyPrefix(appWidgetIds[i]) + "wid")
                    .remove(WidgetConfigureActivity.getKeyPrefix(appWidgetIds[i]) + "col")
                    .remove(WidgetConfigureActivity.getKeyPrefix(appWidgetIds[i]) + "bgc")
                    .apply();
        }
    }

    @Override
    public final void onDisabled(Context context) {
        AppLog.debug(TAG, "onDisabled");
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP changes the component state without stopping the running process.
        pm.setComponentEnabledSetting(new ComponentName(context, WidgetProviderUpdater.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public final void onEnabled(Context context) {
        AppLog.debug(TAG, "onEnabled");
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, WidgetProviderUpdater.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppLog.debug(TAG, "onUpdate");
        // Each id is redrawn on its own, with its device looked up from its stored MAC.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, null);
        }
    }
}
