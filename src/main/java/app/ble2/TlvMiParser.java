/*
 * Decodes a frame of back-to-back length-type-value records, after a three-byte header, into a
 * SensorReading. The type is always ATC, so acceptance rests on parse. parse succeeds only when
 * some record yielded temperature, humidity, battery or moisture.
 */
package app.ble2;

import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.service.MyService;

import java.util.Arrays;

public final class TlvMiParser extends DeviceParser {

    public final byte[] rawData;

    public TlvMiParser(byte[] rawData) {
        // An array shorter than three bytes makes copyOfRange throw here.
        this.rawData = Arrays.copyOfRange(rawData, 3, rawData.length);
        deviceType = sensor.DeviceModel.ATC;
    }

    public final boolean acceptsBindKey(CharSequence key) {
        return false;
    }

    public final sensor.DeviceModel getDeviceType() {
        return deviceType;
    }

    public final boolean isEncrypted() {
        return false;
    }

    public final int getProductId() {
        return deviceType == sensor.DeviceModel.ATC ? sensor.DeviceModel.ATC.getCode() : Integer.MAX_VALUE;
    }

    public final boolean parse() {
        byte[] bytes = this.rawData;
        this.data = new SensorReading();
        int i = 0;
        try {
            // Up to three length/type/value records
            for (int count = 0; count < 3; count++) {
                byte b = bytes[i];
                // Only the low four bits count, and the length covers the type byte plus the value
                // bytes. Record 03 02 E6 00 is temperature 0x00E6 = 230, stored as 23, and the
                // next record starts four bytes on.
                int fieldLength = b & 15;
                switch (bytes[i + 1]) {
                    case 1:
                        this.data.battery_level = bytes[i + 2];
                        break;
                    case 2:
                        this.data.temperature = (short) ((short) ((bytes[i + 3] << 8) | (bytes[i + 2] & 255)) / 10);
                        break;
                    case 3:
                        this.data.humidity = (short) ((short) ((bytes[i + 3] << 8) | (bytes[i + 2] & 255)) / 10);
                        break;
                    case 5:
                    case 20:
                        break;
                    case 46: //0x2E
                        this.data.setHumidity(bytes[i + 2]);
                        break;
                    case 47: //2F
                        this.data.moisture = bytes[i + 2];
                        break;
                    default:
                        MyService.bytesToHex(Arrays.copyOfRange(bytes, i, bytes.length));
                        break;
                }
                i += fieldLength + 1;
                // Stops once fewer than two bytes remain for the next length and type.
                if (i + 1 >= bytes.length) {
                    break;
                }
            }
            return this.data.hasTempOrHumidity() || this.data.hasBattery() || this.data.hasMoisture();
        } catch (Exception e) {
            this.data = null;
            return false;
        }
    }
}
