/*
 * Decodes a frame that starts with the byte 8 and carries the MAC, byte-reversed, in bytes 2 to 7.
 * When the MAC matches, the constructor derives a product id from the first two bytes; otherwise
 * the id is 0. It maps the id to a model through DeviceModel.fromId. parse reads temperature,
 * humidity and battery at the same offsets as Frame16Parser.
 */
package app.ble2;

import com.google.common.primitives.Bytes;
import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.service.MyService;

import java.util.Arrays;

public final class Frame17Parser extends DeviceParser {
    public final byte[] rawData;
    public final int productId;
    public boolean isDefaultId = false;

    public Frame17Parser(String mac, byte[] rawData) {
        this.rawData = rawData;

        if (rawData.length >= 17 && rawData[0] == 8) {
            // MAC is stored in reversed byte order
            byte[] macBytes = Arrays.copyOfRange(rawData, 2, 8);
            Bytes.reverse(macBytes);
            if (mac.equalsIgnoreCase(MyService.bytesToHex(macBytes))) {
                // Big-endian id from bytes 0 and 1. With byte 0 fixed at 8 the id is 2048 plus
                // byte 1, so 2049 means byte 1 is 1; that id is replaced by the CGG1 model's code.
                int id = ((rawData[0] << 8) | (rawData[1] & 0xFF)) & 0xFFFF;
                if (id == 2049) {
                    id = sensor.DeviceModel.QINGPING_CGG1.getCode();
                } else if (id == 0) {
                    this.isDefaultId = true;
                }
                this.productId = id;
            } else {
                this.productId = 0;
            }
        } else {
            this.productId = 0;
        }
        this.deviceType = sensor.DeviceModel.fromId(this.productId);
    }

    public final boolean acceptsBindKey(CharSequence key) {
        return false;
    }

    public final boolean isEncrypted() {
        return false;
    }

    public final int getProductId() {
        return this.productId;
    }

    public final sensor.DeviceModel getDeviceType() {
        return this.deviceType;
    }

    public final boolean parse() {
        byte[] bytes = this.rawData;
        try {
            this.data = new SensorReading();
            this.data.temperature = (short) ((bytes[10] & 255) | ((bytes[11] & 255) << 8));
            this.data.humidity = (short) ((bytes[12] & 255) | ((bytes[13] & 255) << 8));
            this.data.battery_level = bytes[16];
            return true;
        } catch (Exception e) {
            this.data = null;
            return false;
        }
    }
}
