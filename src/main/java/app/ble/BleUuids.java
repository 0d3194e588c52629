/*
 * Builds the Bluetooth Low Energy identifiers the app uses, mostly by putting short numbers into
 * the standard Bluetooth base-UUID text form through toBaseUuid. Every constant is set once in the
 * static initializer. Some are kept as lowercase String text and others are parsed into UUID
 * objects. The command and response identifiers are fixed full literals outside that pattern.
 */
package app.ble;

import android.os.ParcelUuid;

import java.util.HashMap;
import java.util.UUID;

public final class BleUuids {
    /**
     * Each UUID field here is set in the static block, and some are parsed from the matching
     * String field declared below.
     */
    public static final UUID deviceInfoServiceUuid;
    public static final UUID batteryServiceUuid;
    public static final UUID batteryLevelUuid;
    public static final UUID secondaryServiceUuid;
    public static final UUID auxServiceUuid;
    public static final UUID clientCharacteristicConfigUuid;
    public static final UUID commandUuid;
    public static final UUID responseUuid;
    public static final UUID serviceUuid1f10;
    public static final UUID serviceUuid1f1f;
    /**
     * These hold the lowercase text made by toBaseUuid, which has the same form as UUID.toString()
     * output, so plain string equality works for comparisons.
     */
    public static final String alertServiceString;
    public static final String vendorServiceString;
    public static final String vendorCharacteristicString;
    
    public static final String environmentServiceString;
    public static final String userDataServiceString;
    public static final String bondManagementServiceString;
    public static final String batteryServiceString;
    public static final String batteryLevelString;
    public static final String deviceInfoServiceString;
    public static final String manufacturerNameString;
    public static final String modelNumberString;
    public static final String serialNumberString;
    public static final String hardwareRevisionString;
    public static final String softwareRevisionString;
    public static final String firmwareRevisionString;
    /**
     * The firmware-update identifiers are full literals, not built by toBaseUuid, and are read
     * only as keys of the local name map.
     */
    private static final String nordicDeviceFirmwareUpdaterServiceUuid = "00001530-1212-efde-1523-785feabcd123";
    private static final String nordicDeviceFirmwareUpdaterCharUuid1 = "00001532-1212-efde-1523-785feabcd123";
    private static final String nordicDeviceFirmwareUpdaterCharUuid2 = "00001531-1212-efde-1523-785feabcd123";
    private static final String nordicDeviceFirmwareUpdaterCharUuid3 = "00001534-1212-efde-1523-785feabcd123";
    
    static {
        // Display names for known UUIDs; the map is built here and not kept.
        HashMap<String, String> attributes = new HashMap<>();
        // A blank static final must be assigned exactly once in this block, and each String must
        // be set before any line reads it. If any parse below fails, it throws from the static
        // initializer and the class cannot load.
        batteryServiceString = toBaseUuid(6159);
        batteryLevelString = toBaseUuid(10777);
        vendorServiceString = toBaseUuid(65173);
        vendorCharacteristicString = toBaseUuid(64973);
        environmentServiceString = toBaseUuid(6170);
        alertServiceString = toBaseUuid(65529);
        // Only the UUID form of these two is stored, and their text is not kept in a field.
        serviceUuid1f10 = UUID.fromString(toBaseUuid(7952));
        serviceUuid1f1f = UUID.fromString(toBaseUuid(7967));
        userDataServiceString = toBaseUuid(6172);
        bondManagementServiceString = toBaseUuid(6174);
        String serviceFff1String = toBaseUuid(65521);
        String secondaryServiceUuidString = toBaseUuid(65522);
        String serviceFff4String = toBaseUuid(65524);
        String genericServiceString = toBaseUuid(6144);
        String genericAttributeServiceString = toBaseUuid(6145);
        deviceInfoServiceString = toBaseUuid(6154);
        String txPowerServiceString = toBaseUuid(6148);
        String txPowerCharacteristicString = toBaseUuid(10759);
        // This must come after deviceInfoServiceString is assigned, because it parses that field,
        // and it gives the same value in UUID form.
        deviceInfoServiceUuid = UUID.fromString(deviceInfoServiceString);
        ParcelUuid.fromString(deviceInfoServiceString);
        manufacturerNameString = toBaseUuid(10793);
        UUID.fromString(manufacturerNameString);
        String systemIdString = toBaseUuid(10787);
        modelNumberString = toBaseUuid(10788);
        UUID.fromString(modelNumberString);
        serialNumberString = toBaseUuid(10789);
        UUID.fromString(serialNumberString);
        hardwareRevisionString = toBaseUuid(10791);
        UUID.fromString(hardwareRevisionString);
        softwareRevisionString = toBaseUuid(10792);
        UUID.fromString(softwareRevisionString);
        firmwareRevisionString = toBaseUuid(10790);
        UUID.fromString(firmwareRevisionString);
        // batteryServiceUuid and batteryLevelUuid are parsed from their String fields, so each
        // pair always names the same identifier.
        batteryServiceUuid = UUID.fromString(batteryServiceString);
        UUID.fromString(serviceFff1String);
        batteryLevelUuid = UUID.fromString(batteryLevelString);
        secondaryServiceUuid = UUID.fromString(secondaryServiceUuidString);
        // Built inline from toBaseUuid with no intermediate String, unlike the fields above.
        auxServiceUuid = UUID.fromString(toBaseUuid(65525));
        UUID.fromString(toBaseUuid(65526));
        // This is parsed straight from the base-UUID text, so it is the only form of this
        // identifier stored.
        clientCharacteristicConfigUuid = UUID.fromString(toBaseUuid(10498));
        UUID.fromString(serviceFff4String);
        UUID.fromString(alertServiceString);
        UUID.fromString(vendorServiceString);
        // The command and response identifiers are written out in full and differ only in two hex
        // digits of the last group.
        commandUuid = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
        responseUuid = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
        // Some entries map to an empty display name. A later put with the same key would replace
        // an earlier name.
        attributes.put(alertServiceString, "Alert Service");
        attributes.put(txPowerServiceString, "Tx power Service");
        attributes.put(txPowerCharacteristicString, "Tx power char");
        attributes.put(genericServiceString, "Generic Service");
        attributes.put("00002a00-0000-1000-8000-00805f9b34fb", "Device Name");
        attributes.put("00002a01-0000-1000-8000-00805f9b34fb", "Appearance");
        attributes.put("00002a04-0000-1000-8000-00805f9b34fb", "Peripheral Preferred Connection Parameters");
        attributes.put(genericAttributeServiceString, "Generic Attribute Service");
        attributes.put("00002a05-0000-1000-8000-00805f9b34fb", "Service Changed");
        attributes.put(batteryServiceString, "Battery Service");
        attributes.put(batteryLevelString, "Battery Level");
        attributes.put(deviceInfoServiceString, "Device Info Service");
        attributes.put(manufacturerNameString, "Manufacturer Name String");
        attributes.put(modelNumberString, "Model Number String");
        attributes.put(serialNumberString, "Serial Number String");
        attributes.put(systemIdString, "System Id");
        attributes.put(hardwareRevisionString, "Hardware Revision String");
        attributes.put(firmwareRevisionString, "Firmware Revision String");
        attributes.put(nordicDeviceFirmwareUpdaterServiceUuid, "Nordic Device Firmware Update Service");
        attributes.put(nordicDeviceFirmwareUpdaterCharUuid1, "");
        attributes.put(nordicDeviceFirmwareUpdaterCharUuid2, "");
        attributes.put(nordicDeviceFirmwareUpdaterCharUuid3, "");
        attributes.put("00000001-0000-1000-8000-00805f9b34fb", "Standard char");
        attributes.put("00000002-0000-1000-8000-00805f9b34fb", "");
        attributes.put("00000004-0000-1000-8000-00805f9b34fb", "");
        attributes.put("00000010-0000-1000-8000-00805f9b34fb", "");
        attributes.put("00000013-0000-1000-8000-00805f9b34fb", "");
        attributes.put("00000014-0000-1000-8000-00805f9b34fb", "");
    }

    /**
     * Fills the first group with the input as eight zero-padded lowercase hex digits and adds the
     * fixed groups "0000", "1000", "8000" and "00805f9b34fb". For example, 255 gives
     * "000000ff-0000-1000-8000-00805f9b34fb". Values up to 0xFFFF fill only the low four digits,
     * and a negative input prints its 32-bit two's complement, so -1 gives
     * "ffffffff-0000-1000-8000-00805f9b34fb".
     */
    public static String toBaseUuid(int shortUuid) {
        return String.format("%08x", shortUuid) + "-" +
                String.format("%04x", 0x0000) + "-" +
                String.format("%04x", 0x1000) + "-" +
                String.format("%04x", 0x8000) + "-" +
                "00805f9b34fb";
    }
}
