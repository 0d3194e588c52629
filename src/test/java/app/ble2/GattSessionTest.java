/*
 * Runs the GATT path of a stored sensor under Robolectric. The test stores a device row, builds
 * the device registry, and gives the shadow peer a Device Information service with two readable
 * text characteristics. It reports the connection, then drives the main looper until the session
 * closes its GATT. It then checks that both raw values arrived keyed by UUID string and that the
 * service was found.
 */
package app.ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.gson.GsonDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.ble.BleUuids;
import app.device.db.DeviceRecord;

/**
 * A stored sensor's session reads the Device Information service over GATT (through the FastBle
 * stand-in) one characteristic at a time, then disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class GattSessionTest {
    /**
     * The MAC given to both the stored row and the remote device, so the session opens its GATT on
     * that shadow device.
     */
    static final String MAC = "A4:C1:38:0A:0B:0C";

    /**
     * Clears both statics and closes the database so that none of this test's state reaches the
     * next test through them.
     */
    @After
    public void tearDown() {
        DeviceManager.instance = null;
        AppDatabaseRoom.INSTANCE.close();
        AppDatabaseRoom.INSTANCE = null;
    }

    @Test
    public void deviceInformationIsReadThenDisconnected() throws Exception {
        App app = App.getApp();
        // The connect permission and an enabled adapter are set before the registry exists,
        // because building it opens the connection.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        DeviceRecord r = new DeviceRecord();
        r.mac = MAC;
        r.name = "Bedroom";
        r.gson = new GsonDb();
        AppDatabaseRoom.getInstance(app).deviceDao().insertDevice(r);

        // the session of each stored sensor connects when the registry is built
        GattSession session = DeviceManager.getInstance().getDevice(MAC);
        assertNotNull(session);
        // The first GATT opened on that remote device is the session's own; the fake service and
        // the connection event go to this one.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        ShadowBluetoothGatt peer = shadowOf(gatt);
        BluetoothGattService info = new BluetoothGattService(BleUuids.deviceInfoServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic model = readable(BleUuids.modelNumberString, "LYWSD03MMC");
        BluetoothGattCharacteristic firmware = readable(BleUuids.firmwareRevisionString, "2.1.1_0159");
        info.addCharacteristic(model);
        info.addCharacteristic(firmware);
        peer.addDiscoverableService(info);

        // Until this call the session has no connected peer, so discovery and the reads wait for
        // it.
        peer.notifyConnection(MAC);
        // the reads run on the session's executor and are answered on the main thread
        for (int i = 0; i < 200 && !peer.isClosed(); i++) {
            // Capped at 200 passes of about 10 ms, roughly 2 seconds, and ends early once the
            // session has closed the GATT.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(peer.isClosed());
        // The stored values are the raw bytes as read, keyed by the characteristic UUID in string
        // form, and are not decoded text.
        assertArrayEquals(model.getValue(), session.characteristicValues.getValue().get(model.getUuid().toString()));
        assertArrayEquals(firmware.getValue(), session.characteristicValues.getValue().get(firmware.getUuid().toString()));
        assertTrue(session.serviceFound);
    }

    /**
     * Builds a characteristic with read property and permission whose value is the given text as
     * US-ASCII bytes.
     */
    static BluetoothGattCharacteristic readable(String uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value.getBytes(StandardCharsets.US_ASCII));
        return c;
    }
}
