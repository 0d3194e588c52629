package app.ble2;

import com.talrobex.mijiabt.data.model.SensorReading;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;

import java.util.Arrays;

/**
 * Xiaomi MiBeacon: the service data of UUID 0xFE95. Frame control (u16 LE), product id (u16 LE),
 * frame counter, the MAC in reversed order, an optional capability, then objects (type u16 LE,
 * length, value). Version 4 and 5 frames may be AES-CCM encrypted with the 16-byte bind key,
 * which the caller puts into {@link #bindKey} as 32 hex digits.
 */
public final class ThermometerParser extends DeviceParser {
    public final byte[] serviceData;
    private final int frameControl;
    private final int productId;

    public ThermometerParser(final byte[] serviceData) {
        this.serviceData = serviceData;
        if (serviceData != null && serviceData.length >= 5) {
            frameControl = u16(serviceData, 0);
            productId = u16(serviceData, 2);
        } else {
            frameControl = 0;
            productId = 0;
        }
    }

    private static int u16(final byte[] b, final int i) {
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
    }

    private boolean isEncryptedFrame() {
        return (frameControl & 0x08) != 0;
    }

    /** A bind key that can decrypt this sensor's frames. */
    public final boolean acceptsBindKey(final CharSequence key) {
        return key != null && key.toString().matches("[0-9A-Fa-f]{32}");
    }

    public final sensor.DeviceModel getDeviceType() {
        return sensor.DeviceModel.fromId(productId);
    }

    public final boolean isEncrypted() {
        return isEncryptedFrame();
    }

    public final int getProductId() {
        return productId;
    }

    public final boolean parse() throws Exception {
        data = null;
        final byte[] bytes = serviceData;
        if (bytes == null || bytes.length < 5 || (frameControl & 0x40) == 0) {
            return false;
        }
        int i = 5;
        if ((frameControl & 0x10) != 0) {
            i += 6;
        }
        if ((frameControl & 0x20) != 0) {
            // capability byte, and two more bytes of I/O capability when its bit 5 is set
            i += (bytes[i] & 0x20) != 0 ? 3 : 1;
        }
        byte[] objects = Arrays.copyOfRange(bytes, i, bytes.length);
        if (isEncryptedFrame()) {
            if ((frameControl >> 12) < 4 || (frameControl & 0x10) == 0 || !acceptsBindKey(bindKey) || objects.length < 8) {
                return false;
            }
            objects = decrypt(bytes, i);
        }
        final SensorReading reading = new SensorReading();
        for (int o = 0; o + 3 <= objects.length; ) {
            final int type = u16(objects, o);
            final int len = objects[o + 2] & 0xFF;
            final int v = o + 3;
            if (v + len > objects.length) {
                break;
            }
            switch (type) {
                case 0x1004:
                    reading.temperature = (short) u16(objects, v);
                    break;
                case 0x1006:
                    reading.humidity = (short) u16(objects, v);
                    break;
                case 0x100A:
                    reading.battery_level = objects[v];
                    break;
                case 0x100D:
                    reading.temperature = (short) u16(objects, v);
                    reading.humidity = (short) u16(objects, v + 2);
                    break;
                case 0x1007:
                    reading.illuminance = u16(objects, v) | ((objects[v + 2] & 0xFF) << 16);
                    break;
                case 0x1008:
                    reading.moisture = objects[v];
                    break;
                case 0x1009:
                    reading.conductivity = (short) u16(objects, v);
                    break;
                default:
                    break;
            }
            o = v + len;
        }
        if (reading.hasTempOrHumidity() || reading.hasBattery() || reading.hasMoisture()
                || reading.hasConductivity() || reading.hasIlluminance()) {
            data = reading;
            return true;
        }
        return false;
    }

    /**
     * Payload, 3-byte extended counter and 4-byte tag follow the header. The nonce is the MAC as
     * sent, the product id, the frame counter and the extended counter; the associated data is 0x11.
     */
    private byte[] decrypt(final byte[] bytes, final int start) throws Exception {
        final int end = bytes.length - 7;
        final byte[] nonce = new byte[12];
        System.arraycopy(bytes, 5, nonce, 0, 6);
        System.arraycopy(bytes, 2, nonce, 6, 3);
        System.arraycopy(bytes, end, nonce, 9, 3);
        final byte[] key = new byte[16];
        for (int k = 0; k < 16; k++) {
            key[k] = (byte) Integer.parseInt(bindKey.toString().substring(k * 2, k * 2 + 2), 16);
        }
        final CCMBlockCipher cipher = new CCMBlockCipher(new AESEngine());
        cipher.init(false, new AEADParameters(new KeyParameter(key), 32, nonce, new byte[]{0x11}));
        final byte[] in = new byte[end - start + 4];
        System.arraycopy(bytes, start, in, 0, end - start);
        System.arraycopy(bytes, bytes.length - 4, in, end - start, 4);
        final byte[] out = new byte[cipher.getOutputSize(in.length)];
        final int n = cipher.processBytes(in, 0, in.length, out, 0);
        cipher.doFinal(out, n);
        return out;
    }
}
