package app.device.db;

import com.talrobex.mijiabt.data.model.gson.GsonDb;

public final class DeviceRecord {

    public Integer deviceId;

    public String mac;
    public String name;
    public Long lastSeen;
    public Long lastSaveTemp;
    public Long lastSaveBatt;
    public Float offsetTemp;
    public Float offsetHum;
    public Boolean hidden;

    public GsonDb gson;

    public Integer devId;
    /** Who added the sensor (App.getOwner()); kept in memory only, not a column of MijiaDevice. */
    public String owner;

    /**
     * A missing devId reads as 0.
     */
    public final int getDevId() {
        return (devId == null) ? 0 : devId;
    }

    // Null and zero leave the current id untouched
    public final void setDevId(Integer devId) {
        if (devId != null && devId != 0) {
            this.devId = devId;
        }
    }
    /**
     * A null hidden reads as false.
     */
    public final Boolean isHidden() {
        return Boolean.TRUE.equals(hidden);
    }

    /**
     * Needs a non-null mac.
     */
    public final String getMacUpper() {
        return mac.toUpperCase();
    }

    /**
     * A missing offset reads as 0.
     */
    public final float getOffsetHum() {
        return (offsetHum == null) ? 0.0f : offsetHum;
    }

    public final float getOffsetTemp() {
        return (offsetTemp == null) ? 0.0f : offsetTemp;
    }
}
