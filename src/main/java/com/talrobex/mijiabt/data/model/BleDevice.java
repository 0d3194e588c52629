/*
 * Holds the state of one BLE sensor: its fixed address, name, flags, the most recent raw scan
 * record bytes and the readings gathered for it. mTempValues accumulates fields as
 * setLastTempValues merges each new SensorReading into it, while mLastTempValues keeps the latest
 * reading itself. Timestamps come from SystemClock.elapsedRealtime, so they count milliseconds
 * since boot and only compare with other values from the same clock within one boot. A device can
 * be built empty, from an address and name, from a scan result or from a stored DeviceRecord.
 */
package com.talrobex.mijiabt.data.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.Serializable;

import app.device.db.DeviceRecord;

public final class BleDevice implements Serializable {

    static final long serialVersionUID = 1L;
    private final String mAddress;
    private int deviceId;
    private String serviceType;
    private SensorReading mTempValues;
    private SensorReading mLastTempValues;
    private byte[] mLatestBytes;
    private long mBattSaveTime;
    private long mSaveTempHumTime;
    private long mLastSeen;
    private String mName;
    private boolean mEnrypted;

    public BleDevice() {
        // The no-argument form leaves the address null and does not stamp last-seen, so
        // getLastSeen returns 0.
        mAddress = null;
        mTempValues = new SensorReading();

    }

    public BleDevice(final String address, final String name) {
        updateLastSeen();
        mAddress = address;
        mName = name;
        mTempValues = new SensorReading();

    }

    public BleDevice(final ScanResult result) {
        updateLastSeen();
        final BluetoothDevice bluetoothDevice = result.getDevice();
        storeScanRecord(result);
        mAddress = bluetoothDevice.getAddress();
        mName = bluetoothDevice.getName();
        mTempValues = new SensorReading();
    }

    public BleDevice(final DeviceRecord record) {
        // A device loaded from storage gets a last-seen value larger than any elapsedRealtime
        // reading, so it counts as newer than every scanned timestamp.
        mLastSeen = Long.MAX_VALUE;
        mAddress = record.getMacUpper();
        mName = record.name;
        mTempValues = new SensorReading();

    }

    public final void updateTempHumTime() {
        mSaveTempHumTime = SystemClock.elapsedRealtime();
    }

    public final void setEncrypted(final boolean encrypted) {
        mEnrypted = encrypted;
    }

    public final void setDeviceId(final int id) {
        deviceId = id;
    }

    public final SensorReading getTempValues() {
        return mTempValues;
    }

    public final void storeScanRecord(final ScanResult result) {
        mLatestBytes = result.getScanRecord().getBytes();
    }

    public final String getName() {
        return mName;
    }

    public final String getServiceType() {
        return serviceType;
    }

    public final long getLastSeen() {
        return mLastSeen;
    }

    public final void markBattSaved() {
        mBattSaveTime = SystemClock.elapsedRealtime();
    }

    /**
     * Copies only the fields the given reading has, so fields absent from it keep what was stored
     * before; moisture, illuminance and conductivity are taken from bits 32 and up of
     * values.encode() with 8-, 24- and 10-bit masks.
     */
    public final void mergeTempValues(final SensorReading values) {
        if (values.hasBattery())
            mTempValues.battery_level = values.battery_level;
        if (values.hasTemperature())
            mTempValues.setTemperature(values.getTemperature());
        if (values.hasHumidity())
            mTempValues.setHumidity(values.getHumidity());
        if (values.hasMoisture())
            mTempValues.moisture = (byte)((values.encode()>>32) & 0xff);
        if (values.hasIlluminance())
            mTempValues.illuminance = (int)((values.encode()>>32) & 0xffffff);
        if (values.hasConductivity())
            mTempValues.conductivity = (short)((values.encode()>>32) & 0x3ff);

    }

    public final String getAddress() {
        return mAddress;
    }

    public final SensorReading getLastTempValues() {
        return mLastTempValues;
    }

    public final void updateLastSeen() {
        mLastSeen = SystemClock.elapsedRealtime();
    }

    public final void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public final long getBattSaveTime() {
        return mBattSaveTime;
    }

    public final long getTempHumSaveTime() {
        return mSaveTempHumTime;
    }

    public final void setName(final String name) {
        mName = name;
    }

    public final void setLastTempValues(SensorReading lastTempValues) {
        // Merging before storing means getTempValues reflects this reading as well as earlier
        // ones.
        mergeTempValues(lastTempValues);
        mLastTempValues = lastTempValues;
    }

    public final boolean isEncrypted() {
        return mEnrypted;
    }

    public final int getDeviceId() {
        return deviceId;
    }
}
