/*
 * Recognizes two frame layouts that open with the device MAC. A 13-byte frame with the MAC in
 * stored order is the primary layout. A frame of 15 or more bytes with the MAC reversed or in
 * stored order is the secondary layout. Anything else is UNKNOWN, and parse picks offsets by
 * layout or by the altLayout flag.
 */
package app.ble2;

import com.google.common.primitives.Bytes;
import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.service.MyService;

import java.util.Arrays;

public final class LegacyMiParser extends DeviceParser {
    public final boolean isSecondaryFormat;
    public final boolean useAltLayout;
    public final byte[] rawData;

    public LegacyMiParser(byte[] rawData, String mac, boolean altLayout) {
        this.useAltLayout = altLayout;
        this.rawData = rawData;
        if (rawData.length == 13 && mac.equalsIgnoreCase(MyService.bytesToHex(Arrays.copyOfRange(rawData, 0, 6)))) {
            isSecondaryFormat = false;
            deviceType = sensor.DeviceModel.ATC;
            MyService.bytesToHex(Arrays.copyOfRange(rawData, 0, 6));
        } else {
            // The MAC may also be stored in reversed byte order
            if (rawData.length >= 15) {
                byte[] reversedMac = Arrays.copyOfRange(rawData, 0, 6);
                Bytes.reverse(reversedMac);
                if (mac.equalsIgnoreCase(MyService.bytesToHex(reversedMac))) {
                    isSecondaryFormat = true;
                    deviceType = sensor.DeviceModel.ATC;
                    MyService.bytesToHex(reversedMac);
                    return;
                }
            }
            if (rawData.length >= 15 && mac.equalsIgnoreCase(MyService.bytesToHex(Arrays.copyOfRange(rawData, 0, 6)))) {
                MyService.bytesToHex(Arrays.copyOfRange(rawData, 0, 6));
                isSecondaryFormat = true;
                deviceType = sensor.DeviceModel.ATC;
            } else {
                isSecondaryFormat = false;
                deviceType = sensor.DeviceModel.UNKNOWN;
            }
        }
    }

    public final boolean acceptsBindKey(CharSequence key) {
        return false;
    }

    public final boolean isEncrypted() {
        return false;
    }

    public final int getProductId() {
        return deviceType == sensor.DeviceModel.ATC ? sensor.DeviceModel.ATC.getCode() : Integer.MAX_VALUE;
    }

    public final sensor.DeviceModel getDeviceType() {
        return deviceType;
    }

    public final boolean parse() {
        this.data = new SensorReading();
        byte[] bytes = this.rawData;
        try {
            if (this.useAltLayout || this.isSecondaryFormat) {
                // Secondary layout uses signed little-endian tenths: bytes 6=0x9C and 7=0xFF give
                // -100, then -10 after integer division. Humidity is unsigned, so 0x10 0x27 gives
                // 10000, then 1000. Battery is byte 12.
                this.data.temperature = (short) ((short) ((bytes[7] << 8) | (bytes[6] & 255)) / 10);
                this.data.humidity = (short) (((bytes[8] & 255) | ((bytes[9] & 255) << 8)) / 10);
                this.data.battery_level = bytes[12];
            } else {
                // Primary layout: temperature is big-endian with no scaling, e.g. bytes 6=0x00 and
                // 7=0xE6 give 230. Humidity and battery are single bytes at 8 and 9.
                this.data.temperature = (short) (((short) ((bytes[6] << 8) | (bytes[7] & 255))));
                this.data.setHumidity(bytes[8]);
                this.data.battery_level = bytes[9];
            }
            return true;
        } catch (Exception e) {
            this.data = null;
            return false;
        }
    }
}
