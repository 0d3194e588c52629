/*
 * Robolectric test of one widget through its whole life. It stores a sensor with a reading,
 * enables the provider and runs the configure activity for the widget. It then checks the drawn
 * view and the intents a tap starts. Last come the delete and disable broadcasts, which must
 * remove the widget's saved keys and turn the updater component off again.
 */
package com.talrobex.mijiabt.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talrobex.mijiabt.AndroidStart;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.ui.activity.ChartActivity;
import com.talrobex.mijiabt.ui.activity.MainActivity;
import com.talrobex.mijiabt.ui.activity.WidgetConfigureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ble2.DeviceManager;
import app.device.db.DeviceRecord;
import app.util2.Preferences;

/** A widget as the launcher places it: configured, drawn, tapped, deleted. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * The id the launcher would allocate. Bind, configure, view lookup and delete must all use the
     * same one.
     */
    static final int WIDGET = 9;
    static final String MAC = "A4:C1:38:01:02:03";
    final App app = App.getApp();
    /**
     * The store that configuring writes per-widget keys into, checked after delete.
     */
    final SharedPreferences config = app.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE);

    /**
     * Closes and clears the shared database and registry, which would otherwise carry into the
     * next test.
     */
    @After
    public void reset() {
        AppDatabaseRoom.INSTANCE.close();
        AppDatabaseRoom.INSTANCE = null;
        DeviceManager.instance = null;
    }

    @Test
    public void configuredWidgetShowsItsSensorOpensItsChartAndIsCleanedUp() throws Exception {
        // The service must be bound before the sensor is seen, since seen puts it into the
        // DeviceManager registry.
        AndroidStart.boundService();
        DeviceRecord r = new DeviceRecord();
        r.mac = MAC;
        r.name = "Kitchen";
        AndroidStart.seen(r, new SensorReading(21.5f, 45f, 80f));
        // the free trial started by the service's first widget refresh
        Preferences.getDefaultPreferences().edit().putLong("fwid", App.getCurrentTime()).apply();

        // Enabling the first widget must turn the updater component on.
        new MyAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        ComponentName updater = new ComponentName(app, WidgetProviderUpdater.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(updater));

        Activity configure = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET)).setup().get();
        // the widget the launcher has placed
        AppWidgetManager widgets = AppWidgetManager.getInstance(configure);
        // Binding the id to this provider lets the manager draw the widget and hand its view to
        // getViewFor.
        shadowOf(widgets).bindAppWidgetId(WIDGET, new ComponentName(app, MyAppWidgetProvider.class));
        // Save opens a confirmation dialog, and only its positive button finishes configuring.
        shadowOf(configure).clickMenuItem(R.id.action_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

        View widget = shadowOf(widgets).getViewFor(WIDGET);
        assertEquals("Kitchen", ((TextView) widget.findViewById(R.id.tvDeviceName)).getText().toString());
        // Only the start is checked, so any unit or extra digits after 21.5 do not matter.
        assertTrue(((TextView) widget.findViewById(R.id.appwidget_temp)).getText().toString().startsWith("21.5"));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetMainContent).getVisibility());

        // A tap opens the main screen with the "chart" action, which opens the sensor's chart.
        widget.performClick();
        // The tap starts the main screen rather than the chart directly. Its action is what makes
        // the main screen go on to the chart.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals("chart", tap.getAction());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent chart = shadowOf(main).getNextStartedActivity();
        // Skips any other activities the main screen starts. If none is the chart, chart ends up
        // null and the next line fails.
        while (chart != null && !ChartActivity.class.getName().equals(chart.getComponent().getClassName())) {
            chart = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(MAC, chart.getStringExtra("mac"));

        new MyAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET));
        // Every key written for this widget starts with its prefix, so none may remain after
        // delete.
        for (String key : config.getAll().keySet()) {
            assertFalse(key, key.startsWith(WidgetConfigureActivity.getKeyPrefix(WIDGET)));
        }
        // Disabling, after the last widget is gone, must turn the updater component off again.
        new MyAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(updater));
    }
}
