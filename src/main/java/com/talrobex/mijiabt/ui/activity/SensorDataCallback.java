/*
 * Receives history records from a sensor's notifications and stores them. Each packet restarts a
 * 3.5-second timeout on the owner's handler and updates the owner's record counters. For a dated
 * record, when the owner's showResult is set, two temperature/humidity pairs are averaged into a
 * SensorReading. That reading is inserted on the disk executor into the device's log table, unless
 * a row with the same time exists. The record's date is then posted to the UI thread.
 */
package com.talrobex.mijiabt.ui.activity;

import android.bluetooth.BluetoothGatt;
import android.content.ContentValues;
import android.database.Cursor;

import androidx.fragment.app.Fragment;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.service.MyService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.clj.fastble.data.BleDevice;
import app.ble.exception.BleException;
import tasks.TaskRunnable;
import transport.ByteChannel;
import core.AppExecutors;

public final class SensorDataCallback extends ByteChannel {
    public final AtomicLong counter = new AtomicLong(0);
    public final BleDevice device;

    /**
     * Built from the device and GATT handle; it runs once 3.5 s pass without a packet.
     */
    public final TaskRunnable timeoutTask;

    public final DataSyncCallback owner;

    public SensorDataCallback(DataSyncCallback dataSyncCallback, BleDevice bluetoothDeviceHolder, BluetoothGatt bluetoothGatt) {
        this.owner = dataSyncCallback;
        this.device = bluetoothDeviceHolder;
        this.timeoutTask = new TaskRunnable(21, bluetoothDeviceHolder, bluetoothGatt);
    }

    @Override
    public final void onNotifyFailure(BleException bleException) {
    }

    @Override
    public final void onCharacteristicChanged(byte[] packet) {
        MyService.logBytes(packet);
        owner.handler.removeCallbacks(timeoutTask);
        owner.handler.postDelayed(timeoutTask, 3500L);
        // Shorter packets only reset the timeout.
        if (packet.length >= 14) {
            // Layout: bytes 0–3 hold the record count and 4–7 the seconds, both little-endian; 8–9
            // and 11–12 hold temperatures; 10 and 13 hold humidities.
            byte[] countBytes = Arrays.copyOfRange(packet, 0, 4);


            ByteBuffer wrap = ByteBuffer.wrap(countBytes);
            wrap.order(ByteOrder.LITTLE_ENDIAN);

            owner.count = wrap.getInt(0);
            byte[] timeBytes = Arrays.copyOfRange(packet, 4, 8);

            ByteBuffer wrap2 = ByteBuffer.wrap(timeBytes);
            wrap2.order(ByteOrder.LITTLE_ENDIAN);

            // The multiplication is done in long, so the ms value does not overflow int.
            long timeInMillis = wrap2.getInt(0) * 1000L;
            // Records dated before 2015 are treated as invalid
            int valid = timeInMillis > 1420070400000L ? 1 : 0;

            // okCount counts every full-length packet, valid or not, and nokCount counts the
            // invalid ones among them.
            owner.okCount += 1;

            if (valid == 0) {
                owner.nokCount += 1;
            }

            Date date = new Date(timeInMillis);

            Fragment fragment = owner.fragment;

            if (owner.showResult && valid != 0) {

                byte[] tempBytes = Arrays.copyOfRange(packet, 8, 10);

                double tempValA = DeviceSettingsActivity.HomeSettingsFragment.parseTemperature(tempBytes);

                byte humidityA = packet[10];

                byte[] tempBytes2 = Arrays.copyOfRange(packet, 11, 13);
                double tempValB = DeviceSettingsActivity.HomeSettingsFragment.parseTemperature(tempBytes2);

                // Example: readings 21.4 and 21.6 give 21.5; humidities 45 and 46 give 45, because
                // the integer division truncates.
                double temperature = (tempValA + tempValB) / 2.0;

                byte humidityB = packet[13];
                int humidity = (humidityA + humidityB) / 2;

                ContentValues contentValues = new ContentValues();

                contentValues.put("time", timeInMillis);

                SensorReading sensorData = new SensorReading();
                sensorData.setHumidity(humidity);
                sensorData.setTemperature((float) temperature);

                long encode = sensorData.encode();
                contentValues.put("value", encode);

                AppExecutors.diskIo.execute(new Runnable() {
                    @Override
                    public final void run() {
                        String deviceTableName = App.buildDeviceId(device.getMac());

                        MyService.createLogTable(deviceTableName);

                        // Skips records already stored: the insert happens only when no row in the
                        // table has the same time, and 4 is the platform's ignore conflict
                        // algorithm.
                        try (Cursor existing = AppDatabaseRoom.getInstance(App.getApp()).getOpenHelper().getReadableDatabase().query("select _id from " + deviceTableName + " WHERE time = " + contentValues.getAsLong("time"))) {
                            if (existing.getCount() < 1) {
                                AppDatabaseRoom.getInstance(App.getApp()).getOpenHelper().getWritableDatabase().insert(deviceTableName, 4, contentValues);
                            }
                        }
                    }
                });
            }

            // Posted even for invalid or unsaved records, as long as the activity exists and is
            // not finishing.
            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.getActivity().runOnUiThread(new TaskRunnable(22, this, date));
            }

        }
    }

    @Override
    public final void onNotifySuccess() {
        // Arms the timeout as soon as notifications are on, so it fires even if no packet ever
        // arrives.
        owner.handler.postDelayed(timeoutTask, 3500L);
    }
}
