package com.talrobex.mijiabt.ui.activity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.google.common.primitives.Bytes;
import com.talrobex.mijiabt.service.MyService;

import app.ble.AppLog;
import app.ble.BleUuids;
import app.ble.exception.BleException;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import app.util2.HexDigits;
import transport.FrameReader;
import transport.GattListener;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;


/**
 * Handshake listener: on ready it checks the services, on disconnect it builds a fresh token and
 * EC key pair, and it holds the pairing state for PairingSession and the sync readers.
 */
public final class EcdhHandshakeCallback
  extends GattListener {

  public static final int DEFAULT_STATE = 0;
  public final DeviceSettingsActivity.HomeSettingsFragment fragment;
  public final boolean activateOnly;
  public final int blockCount;
  public final List checksumTasks;
  public boolean active = true;
  public int state = DEFAULT_STATE;
  public byte[] nonce;
  public byte[] sharedKey;
  public String token;
  public KeyPair keyPair;
  public byte[] publicKey;

  public EcdhHandshakeCallback(DeviceSettingsActivity.HomeSettingsFragment fragment, boolean activateOnly,
                               int blockCount, List checksumTasks) {
    this.fragment = fragment;
    this.activateOnly = activateOnly;
    this.blockCount = blockCount;
    this.checksumTasks = checksumTasks;
  }

  /**
   * Writes value through the two fixed characteristics; every received range goes to
   * MyService.logBytes before the caller's reader, and errors pass straight through.
   */
  public static void writeCharacteristic(BleDevice connection, byte[] value,
                                         FrameReader reader) {
    BleManager.getInstance()
        .write(connection, "00010203-0405-0607-0809-0a0b0c0d1912",
                     "00010203-0405-0607-0809-0a0b0c0d2b12", value, new FrameReader() {
          @Override
          public void onWriteSuccess(int offset, int count, byte[] data) {
            MyService.logBytes(data);
            reader.onWriteSuccess(offset, count, data);
          }

          @Override
          public void onWriteFailure(BleException exception) {
            reader.onWriteFailure(exception);
          }
        });
  }

  @Override
  public void onConnectSuccess(final BleDevice connection, BluetoothGatt gatt) {
    // Reset on every ready so a reconnect always restarts the exchange from the first step.
    state = DEFAULT_STATE;
    String writeUuid = BleUuids.toBaseUuid(16);
    String responseCharacteristicUuid = BleUuids.toBaseUuid(25);
    boolean hasCrypto = false;
    BluetoothGattService alertService = gatt.getService(BleUuids.commandUuid);
    BluetoothGattService cryptoService =
        gatt.getService(UUID.fromString("ebe0ccb0-7a0a-4b0c-8a1a-6ff2997da3a6"));
    BleManager connector = BleManager.getInstance();
    // hasCrypto becomes true only when the ebe0ccb0 service exists, whether or not its ebe0ccd8
    // characteristic does.
    if (cryptoService != null) {
      BluetoothGattCharacteristic characteristic = cryptoService
          .getCharacteristic(
              UUID.fromString("ebe0ccd8-7a0a-4b0c-8a1a-6ff2997da3a6"));
      if (characteristic != null) {
        byte[] command =
            new byte[] {(byte) 0x1e, (byte) 0, (byte) 0};
        // The value is written to the sensor; the 500 ms sleep blocks the calling
        // thread, and an interrupt is ignored.
        characteristic.setValue(command);
        gatt.writeCharacteristic(characteristic);
        try {
          Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }
      }
      hasCrypto = true;
    } else {
      // Without the ebe0ccb0 service the other path is taken: a subscription whose
      // HandshakeStepCallback drives the next step in onNotifySuccess.
      BluetoothGattService weightService = gatt.getService(BleUuids.serviceUuid1f10);
      if (weightService != null) {
        // A missing notify characteristic is reported by notify to the step callback, which ends
        // the connect with its error.
        connector.notify(connection,
                            weightService.getUuid().toString(), BleUuids.serviceUuid1f1f.toString(),
                            new HandshakeStepCallback(this, connection));
      }
    }
    // To flash blocks the alert service and its response characteristic must both exist, or the
    // connect is finished and pairing is not started.
    if (blockCount > 0) {
      DeviceSettingsActivity.HomeSettingsFragment fragment =
          EcdhHandshakeCallback.this.fragment;
      if (alertService == null) {
        DeviceSettingsActivity.HomeSettingsFragment
            .onDeviceTaskFinished(fragment, fragment.lock);
        return;
      }
      if (alertService.getCharacteristic(BleUuids.responseUuid) == null) {
        DeviceSettingsActivity.HomeSettingsFragment
            .onDeviceTaskFinished(fragment, fragment.lock);
        return;
      }
    }
    // Pairing only continues when the ebe0ccb0 service is present
    if (!hasCrypto) {
      return;
    }
    connector.notify(connection, BleUuids.vendorServiceString, writeUuid,
                        new PairingSession(this, connection, responseCharacteristicUuid,
                                           writeUuid));
  }

  @Override
  public void onConnectFail(BleException exception) {
    // A failed connect ends the flash or activation with its error.
    DeviceSettingsActivity.HomeSettingsFragment.onDeviceTaskFinished(fragment, exception);
  }

  @Override
  public void onDisConnected() {
  }

  @Override
  public void onStartConnect() {
    // Token is a zero char, the ten-char literal and nine random alphanumerics, 20 chars in all.
    byte[][] parts = new byte[2][];
    parts[0] = new byte[] {0, 'b', 'l', 't', '.', '3', '.', '1', '2', '9', 'v'};
    StringBuilder rand = new StringBuilder();
    SecureRandom random = new SecureRandom();
    for (int i = 0; i < 9; i++) {
      // The alphabet has 26 + 26 + 10 = 62 chars, so nextInt(62) can pick any of them.
      rand.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
                      .charAt(random.nextInt(62)));
    }
    parts[1] = rand.toString().getBytes();
    token = new String(Bytes.concat(parts));

    try {
      // A fresh EC key pair on secp256r1 is made on every disconnect, replacing the previous one.
      KeyPairGenerator generator = KeyPairGenerator.getInstance(new String(new byte[] {'E', 'C'}));
      generator.initialize(new ECGenParameterSpec(
          new String(new byte[] {'s', 'e', 'c', 'p', '2', '5', '6', 'r', '1'})));
      keyPair = generator.generateKeyPair();
    } catch (Exception e) {
      AppLog.logException(e);
      keyPair = null;
    }

    ECPublicKey publicKey = (ECPublicKey) keyPair.getPublic();
    ECPoint w = publicKey.getW();
    String x = w.getAffineX().toString(16);
    String y = w.getAffineY().toString(16);
    // Uncompressed EC point: 04 || X || Y, each coordinate padded to 64 hex digits
    StringBuilder sb = new StringBuilder();
    sb.append("04");
    // toString(16) drops leading zeros, so each coordinate is left-padded; a 62-digit X gets two
    // '0's to keep 32 bytes.
    for (int i = 0; i < 64 - x.length(); i++) {
      sb.append(0);
    }
    sb.append(x);
    for (int i = 0; i < 64 - y.length(); i++) {
      sb.append(0);
    }
    sb.append(y);
    this.publicKey = hexToPoint(sb.toString());
  }

  /**
   * Parses hex pairs into bytes and always returns 65 bytes starting with 0x04; odd-length input
   * throws.
   */
  private byte[] hexToPoint(String str) {
    if ((str.length() & 1) != 0) {
      throw new IllegalArgumentException("Odd number of characters.");
    }
    char[] chars = str.toCharArray();
    byte[] bytes = new byte[chars.length >> 1];

    int i = 0;
    int j = 0;
    while (i < chars.length) {
      int d1 = HexDigits.digit(chars[i], i);
      i += 1;
      int d2 = HexDigits.digit(chars[i], i);
      i += 1;
      bytes[j++] = (byte) ((d1 << 4) | d2);
    }
    // A full "04"+X+Y string gives 65 bytes; its prefix is dropped here and 0x04 is put back
    // below, so it is never doubled.
    if (bytes.length == 65) {
      bytes = Arrays.copyOfRange(bytes, 1, 65);
    }
    byte[] encoded = bytes;
    bytes = new byte[65];
    bytes[0] = 4;
    // Input shorter than 64 bytes leaves trailing zeros; more than 64 bytes of payload overflows
    // the 65-byte array.
    System.arraycopy(encoded, 0, bytes, 1, encoded.length);
    return bytes;
  }
}
