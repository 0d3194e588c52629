/*
 * Handles a successful ThingSpeak upload response. It marks on the GsonThingSpeakChannel which of
 * the temperature, humidity and battery field names appear in the body string given at
 * construction. It then reports an event. When more than seven days have passed since the stored
 * "fts" time, it refreshes the SDK cache and shows an expiry notice if the cache lacks a
 * "thingspeak" entry.
 */
package app.ble3;

import android.content.Context;
import android.text.TextUtils;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.model.gson.GsonThingSpeakChannel;
import com.talrobex.mijiabt.service.MyService;

import app.ble.AppLog;
import com.android.volley.Response;
import app.util2.Notifications;
import app.util2.Preferences;
import cache.SdkCache;

public final class ThingSpeakCallback implements Response.Listener<String> {
    private static final String TAG = "MyService";
    private final MyService service;
    private final String responseBody;
    private final String tempField;
    private final String humField;
    private final String batteryField;
    private final GsonThingSpeakChannel channel;

    public ThingSpeakCallback(MyService myService, String tfield, String responseBody, GsonThingSpeakChannel gsonThingSpeakChannel, String hfield, String bfield) {
        this.service = myService;
        this.tempField = tfield;
        this.responseBody = responseBody;
        this.channel = gsonThingSpeakChannel;
        this.humField = hfield;
        this.batteryField = bfield;
    }

    @Override
    public void onResponse(String response) {
        Context context = this.service;
        // A null or empty field name is skipped; otherwise a field counts when its name appears
        // anywhere in responseBody. The response argument itself is not read.
        if (!TextUtils.isEmpty(this.tempField) && this.responseBody.contains(this.tempField)) {
            this.channel.setLastTimeTemp();
        }
        if (!TextUtils.isEmpty(this.humField) && this.responseBody.contains(this.humField)) {
            this.channel.setLastTimeHum();
        }
        if (!TextUtils.isEmpty(this.batteryField) && this.responseBody.contains(this.batteryField)) {
            this.channel.setLastTimeBat();
        }
        AppLog.debug(TAG, "thingSpeak: resp ok");
        MyService.reportEvent("fts");
        // 7 days
        if (App.getCurrentTime() - Preferences.getDefaultPreferences().getLong("fts", 0) > 604800000) {
            Preferences.getDefaultPreferences().edit().putLong("tsn", App.getCurrentTime()).apply();
            SdkCache featureStore = App.getApp().sdk;
            featureStore.refresh();
            if (!featureStore.entries.containsKey("thingspeak")) {
                Notifications.showPeriodExpired(context, context.getString(R.string.thingspeak));
            }
        }
    }
}
