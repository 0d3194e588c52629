/*
 * Handles one characteristic read for a GattSession. Success caches the value by UUID and
 * publishes the cache, and both success and failure count the latch down so a waiting caller is
 * released.
 */
package app.ble2;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import app.ble.exception.BleException;

import transport.PacketSink;

public final class ReadCallback extends PacketSink {
    public final GattSession session;
    public final String characteristicUuid;
    public final CountDownLatch latch;

    public ReadCallback(GattSession session, String characteristicUuid, CountDownLatch latch) {
        this.session = session;
        this.characteristicUuid = characteristicUuid;
        this.latch = latch;
    }

    @Override
    public void onReadSuccess(byte[] value) {
        this.session.valueCache.put(this.characteristicUuid, value);
        // The copy means later cache writes do not change the map already handed to observers.
        HashMap hashMap = new HashMap(this.session.valueCache);
        this.session.characteristicValues.setValue(hashMap);
        this.latch.countDown();
    }

    @Override
    public void onReadFailure(BleException bleException) {
        this.latch.countDown();
    }
}
