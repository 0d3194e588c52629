/*
 * Reuses a MyServiceTest instance for the Bluetooth setup, calling its setUp and tearDown by hand
 * because JUnit runs only this class's own. placeWidget binds widget 7 to MyAppWidgetProvider and
 * stores the ATC MAC as its sensor. widgetAfterReading then feeds one ATC advert to a fresh
 * service and returns the views last pushed for widget 7. The "fwid" default preference holds when
 * the free trial began: the first refresh sets it, and the second test presets it eight days back.
 */
package com.talrobex.mijiabt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.receiver.MyAppWidgetProvider;
import com.talrobex.mijiabt.ui.activity.WidgetConfigureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import app.util2.Preferences;

/**
 * A widget placed for a sensor, refreshed by MyService when a reading of that sensor is stored
 * (the service is driven as in MyServiceTest), and locked once the free trial is over.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {
    /**
     * Any id works, as long as the bind and the config key use the same one.
     */
    static final int WIDGET = 7;
    final MyServiceTest radio = new MyServiceTest();
    final App app = App.getApp();
    final SharedPreferences config = app.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE);
    AppWidgetManager widgets;

    @Before
    public void placeWidget() {
        // This must come first, because it enables the adapter and stores the sensors that the
        // widget and the service refer to.
        radio.setUp();
        widgets = AppWidgetManager.getInstance(app);
        // Binding ties the id to this app's provider, so updates for it are accepted and the
        // shadow keeps their views.
        shadowOf(widgets).bindAppWidgetId(WIDGET, new ComponentName(app, MyAppWidgetProvider.class));
        // the sensor chosen as WidgetConfigureActivity.saveConfig stores it
        config.edit().putString(WidgetConfigureActivity.getKeyPrefix(WIDGET) + "mac", MyServiceTest.ATC).apply();
    }

    @After
    public void tearDown() throws Exception {
        // This also closes the database and clears DeviceManager for the next test.
        radio.tearDown();
    }

    /** The ATC sensor advertises 21.5 °C, 55 %, 80 %; the service stores it and refreshes. */
    View widgetAfterReading() throws Exception {
        shadowOf(radio.adapter.getBluetoothLeScanner()).addScanResult(radio.advert(MyServiceTest.ATC, 0x181A,
                MyServiceTest.bytes(0xA4, 0xC1, 0x38, 0x01, 0x02, 0x03, 0x00, 0xD7, 0x37, 0x50, 0x0B, 0xB8, 0x01)));
        radio.startService();
        MyServiceTest.drainDiskIo();
        // getViewFor returns the views as last applied, so it reflects the refresh the service
        // made after storing the reading.
        return shadowOf(widgets).getViewFor(WIDGET);
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void readingOfTheWidgetsSensorRefreshesIt() throws Exception {
        View widget = widgetAfterReading();
        assertEquals("Kitchen", text(widget, R.id.tvDeviceName));
        assertTrue(text(widget, R.id.appwidget_temp), text(widget, R.id.appwidget_temp).startsWith("21.5"));
        assertTrue(text(widget, R.id.appwidget_hum), text(widget, R.id.appwidget_hum).startsWith("55"));
        assertEquals("80%", text(widget, R.id.appwidget_bat));
        // The refresh also records a time for this widget under its key prefix.
        assertTrue(config.getLong(WidgetConfigureActivity.getKeyPrefix(WIDGET) + "time", 0) > 0);
        // the first refresh starts the free trial: the readings show
        assertTrue(Preferences.getDefaultPreferences().getLong("fwid", 0) > 0);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetMainContent).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.tvWarn).getVisibility());
    }

    @Test
    public void widgetIsLockedWhenTheTrialHasEnded() throws Exception {
        // A trial start eight days before now is expected to count as over.
        Preferences.getDefaultPreferences().edit().putLong("fwid", App.getCurrentTime() - TimeUnit.DAYS.toMillis(8)).apply();
        View widget = widgetAfterReading();
        assertEquals(View.GONE, widget.findViewById(R.id.widgetMainContent).getVisibility());
        View warn = widget.findViewById(R.id.tvWarn);
        assertEquals(View.VISIBLE, warn.getVisibility());
        warn.performClick();
        Intent shop = shadowOf(app).getNextStartedActivity();
        assertEquals("com.talrobex.mijiabt.ui.activity.PurchaseActivity", shop.getComponent().getClassName());
        assertEquals("shop", shop.getAction());
    }
}
