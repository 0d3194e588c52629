package app.ble2;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import app.ble.exception.BleException;

import transport.PacketSink;

public final class ReadCallback extends PacketSink {
    public final GattSession session;
    public final String address;
    public final CountDownLatch latch;

    public ReadCallback(GattSession session, String address, CountDownLatch latch) {
        this.session = session;
        this.address = address;
        this.latch = latch;
    }

    @Override
    public void onReadSuccess(byte[] value) {
        this.session.valueCache.put(this.address, value);
        HashMap hashMap = new HashMap(this.session.valueCache);
        this.session.characteristicValues.setValue(hashMap);
        this.latch.countDown();
    }

    @Override
    public void onReadFailure(BleException bleException) {
        this.latch.countDown();
    }
}
