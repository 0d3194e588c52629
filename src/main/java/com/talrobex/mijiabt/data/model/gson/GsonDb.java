/*
 * Top-level stored configuration: it nests report, database and five alert settings objects, each
 * created up front, plus device identifier strings and three flags read through null-tolerant
 * accessors.
 */
package com.talrobex.mijiabt.data.model.gson;

public class GsonDb extends GsonBase {
    private GsonThingSpeakChannel thingSpeak = new GsonThingSpeakChannel();
    public GsonDatabaseSettings dbSettings = new GsonDatabaseSettings();
    public GsonAlertNotif alertNotif = new GsonAlertNotif();
    public GsonAlertEmail alertEmail = new GsonAlertEmail();
    public GsonAlertSms alertSms = new GsonAlertSms();
    public GsonAlertPushover alertPushover = new GsonAlertPushover();
    public GsonAlertPushbullet alertPushbullet = new GsonAlertPushbullet();
    public String did;
    public String token;
    public String bindKey;
    public Boolean battCheck;
    public Boolean advCheck = true;
    public Boolean drewPointVisible;

    private boolean isTrue(Boolean bool) {
        return Boolean.TRUE.equals(bool);
    }

    public GsonThingSpeakChannel getThingSpeak() {
        return thingSpeak;
    }

    public boolean isBackgroundAdvertiseCheck() {
        // Null counts as on here, and only an explicit false turns it off, whereas battCheck and
        // drewPointVisible need an explicit true.
        return !Boolean.FALSE.equals(advCheck);
    }

    public boolean isBattCheckWithService() {
        return isTrue(battCheck);
    }

    public boolean isDrewPointVisible() {
        return isTrue(drewPointVisible);
    }
}
