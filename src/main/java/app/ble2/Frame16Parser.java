/*
 * Recognizes one fixed-layout frame and decodes temperature, humidity and battery from fixed
 * offsets. The constructor accepts a frame only when marker bytes at four fixed positions match
 * and the first six bytes equal the MAC in either byte order; otherwise the type is UNKNOWN. parse
 * reads the same offsets whatever the type.
 */
package app.ble2;

import com.google.common.primitives.Bytes;
import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.service.MyService;

import java.util.Arrays;

/**
 * Frame 16 parser
 */

public final class Frame16Parser extends DeviceParser {
    public final byte[] rawData;

    public Frame16Parser(String mac, byte[] rawData) {
        this.rawData = rawData;
        if (rawData.length >= 17
                && Bytes.indexOf(rawData, new byte[]{}) == 0
                && rawData[8] == 0x01 && rawData[9] == 0x04
                && rawData[14] == 0x02 && rawData[15] == 0x01) {
            if (mac.equalsIgnoreCase(MyService.bytesToHex(Arrays.copyOfRange(rawData, 0, 6)))) {
                this.deviceType = sensor.DeviceModel.QINGPING_CGG1;
                return;
            }
            byte[] reversedMac = Arrays.copyOfRange(rawData, 0, 6);
            Bytes.reverse(reversedMac);
            if (mac.equalsIgnoreCase(MyService.bytesToHex(reversedMac))) {
                this.deviceType = sensor.DeviceModel.QINGPING_CGG1;
                return;
            }
        }
        this.deviceType = sensor.DeviceModel.UNKNOWN;
    }

    public final boolean acceptsBindKey(CharSequence key) {
        return false;
    }

    public final sensor.DeviceModel getDeviceType() {
        return this.deviceType;
    }

    public final boolean isEncrypted() {
        return false;
    }

    @Override
    public final int getProductId() {
        if (deviceType == sensor.DeviceModel.ATC) {
            return sensor.DeviceModel.ATC.getCode();
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public final boolean parse() {
        byte[] bytes = this.rawData;
        this.data = new SensorReading();
        try {
            // Little-endian 16-bit with no scaling: bytes 10=0xE6 and 11=0x00 give 230. The short
            // cast makes 0xFF 0xFF read as -1.
            this.data.temperature = (short) ((bytes[10] & 255) | ((bytes[11] & 255) << 8));
            this.data.humidity = (short) ((bytes[12] & 255) | ((bytes[13] & 255) << 8));
            // Battery is a signed byte, so values above 127 come out negative.
            this.data.battery_level = bytes[16];
            return true;
        } catch (Exception e) {
            this.data = null;
            return false;
        }
    }

}
