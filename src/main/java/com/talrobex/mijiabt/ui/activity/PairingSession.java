package com.talrobex.mijiabt.ui.activity;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.spongycastle.util.encoders.Hex;

import app.ble.AppLog;
import app.ble.BleUuids;
import app.ble.exception.BleException;
import transport.ByteChannel;
import transport.FrameReader;

/**
 * The register exchange of stock firmware on the vendor service, notified on writeUuid. Once the
 * subscription is taken, the parent's public key goes to replyUuid and SyncRequestCallback
 * announces it on writeUuid. The sensor answers with its public key (X and Y, 64 bytes): ECDH on
 * the parent's key pair gives the shared secret, computeHmac of it (salt: the token, input: our
 * public key) the bind key (first 16 bytes) and a confirmation (next 16) sent to replyUuid. A
 * status starting 00 00 accepts it: token and bind key are stored and the link goes on as on
 * custom firmware; any other status, or a failed step, ends it with an error.
 */
public final class PairingSession extends ByteChannel {
    public final EcdhHandshakeCallback parent;
    public final BleDevice connection;
    public final String replyUuid;
    public final String writeUuid;
    private String bindKey;

    public PairingSession(EcdhHandshakeCallback parent, BleDevice connection, String replyUuid, String writeUuid) {
        this.parent = parent;
        this.connection = connection;
        this.replyUuid = replyUuid;
        this.writeUuid = writeUuid;
    }

    /** Writes data to the vendor service's characteristic uuid; a failed write ends the exchange. */
    public void sendPacket(String uuid, byte[] data) {
        BleManager.getInstance().write(connection, BleUuids.vendorServiceString, uuid, data, new FrameReader() {
            @Override
            public void onWriteSuccess(int start, int size, byte[] packet) {
            }

            @Override
            public void onWriteFailure(BleException exception) {
                onNotifyFailure(exception);
            }
        });
    }

    @Override
    public void onNotifySuccess() {
        parent.state = 1;
        BleManager.getInstance().write(connection, BleUuids.vendorServiceString, replyUuid, parent.publicKey,
                new SyncRequestCallback(this));
    }

    @Override
    public void onCharacteristicChanged(byte[] data) {
        DeviceSettingsActivity.HomeSettingsFragment fragment = parent.fragment;
        if (parent.state == 1 && data.length >= 64) {
            try {
                ECPublicKey own = (ECPublicKey) parent.keyPair.getPublic();
                int at = data.length - 64;
                ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, at, at + 32)),
                        new BigInteger(1, Arrays.copyOfRange(data, at + 32, at + 64)));
                PublicKey sensorKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, own.getParams()));
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(parent.keyPair.getPrivate());
                agreement.doPhase(sensorKey, true);
                parent.sharedKey = agreement.generateSecret();
            } catch (Exception e) {
                AppLog.logException(e);
                DeviceSettingsActivity.HomeSettingsFragment.onDeviceTaskFinished(fragment, e);
                return;
            }
            byte[] keys = DeviceSettingsActivity.HomeSettingsFragment.computeHmac(fragment, parent.sharedKey,
                    parent.token.getBytes(), parent.publicKey);
            bindKey = Hex.toHexString(Arrays.copyOfRange(keys, 0, 16));
            parent.state = 2;
            sendPacket(replyUuid, Arrays.copyOfRange(keys, 16, 32));
        } else if (parent.state == 2) {
            parent.state = EcdhHandshakeCallback.DEFAULT_STATE;
            if (!DeviceSettingsActivity.HomeSettingsFragment.startsWithByte(data, (byte) 0)) {
                DeviceSettingsActivity.HomeSettingsFragment.onDeviceTaskFinished(fragment, fragment.lock);
                return;
            }
            DeviceSettingsActivity.device.gson.token = Hex.toHexString(parent.token.getBytes());
            DeviceSettingsActivity.device.gson.bindKey = bindKey;
            DeviceSettingsActivity.saveDevice(DeviceSettingsActivity.device);
            fragment.updateKeySummary();
            new HandshakeStepCallback(parent, connection).onNotifySuccess();
        }
    }

    @Override
    public void onNotifyFailure(BleException exception) {
        parent.state = EcdhHandshakeCallback.DEFAULT_STATE;
        DeviceSettingsActivity.HomeSettingsFragment.onDeviceTaskFinished(parent.fragment, exception);
    }
}
