/*
 * Report settings for a ThingSpeak channel: channel id, write key and the field numbers that
 * receive temperature, humidity and battery values, on top of the inherited interval and timing
 * logic.
 */
package com.talrobex.mijiabt.data.model.gson;

import android.os.SystemClock;
import android.text.TextUtils;

@SuppressWarnings("unused")
public class GsonThingSpeakChannel extends GsonReport {
    public String channelId, writeKey, fieldIdTemp, fieldIdHum, fieldIdBat;

    private boolean ellapsedEnoughTime(long lastTime, long intervalMs) {
        final long time = SystemClock.elapsedRealtime();
        final long diff = time - lastTime;
        return diff > intervalMs || diff < 0;
    }

    /**
     * Returns an empty string instead of an invalid or null id, so callers always get a non-null
     * value.
     */
    public String getFieldIdBat() {
        final String def = "";
        if (hasBatFieldId())
            return fieldIdBat;
        else
            return def;
    }

    public String getFieldIdHum() {
        final String def = "";
        if (hasHumFieldId())
            return fieldIdHum;
        else
            return def;
    }

    public String getFieldIdTemp() {
        final String def = "";
        if (hasTempFieldId())
            return fieldIdTemp;
        else
            return def;
    }

    public String getWriteKey() {
        return writeKey;
    }

    public boolean hasBatFieldId() {
        // Only a single digit 1 through 8 passes; "0", "9" or "10" are rejected.
        return !TextUtils.isEmpty(fieldIdBat) && fieldIdBat.matches("[1-8]");
    }

    public boolean hasChannel() {
        return !TextUtils.isEmpty(channelId);
    }

    public boolean hasHumFieldId() {
        return !TextUtils.isEmpty(fieldIdHum) && fieldIdHum.matches("[1-8]");
    }

    public boolean hasKey() {
        return !TextUtils.isEmpty(writeKey);
    }

    public boolean hasTempFieldId() {
        return !TextUtils.isEmpty(fieldIdTemp) && fieldIdTemp.matches("[1-8]");
    }
}
