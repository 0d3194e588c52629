/*
 * After a successful write, sends a fixed six-byte packet to the owner's writeUuid through the
 * owning PairingSession; a failed write sends nothing.
 */
package com.talrobex.mijiabt.ui.activity;

import app.ble.exception.BleException;
import transport.FrameReader;

public final class SyncRequestCallback extends FrameReader {
    public final PairingSession owner;

    public SyncRequestCallback(PairingSession pairingSession) {
        this.owner = pairingSession;
    }

    @Override
    public final void onWriteSuccess(int start, int end, byte[] bArr) {
        owner.sendPacket(
                owner.writeUuid,
                new byte[]{0, 0, 0, 11, 1, 0}
        );
    }

    @Override
    public final void onWriteFailure(BleException bleException) {
    }
}
