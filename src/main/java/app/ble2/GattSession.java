/*
 * Manages one short-lived GATT connection to a device address. The constructor starts connecting.
 * A successful connection publishes the discovered service list. When the device information
 * service is present, each of its characteristics is read in turn before the device is
 * disconnected. Reads and the final disconnect share one static single-thread executor, so work
 * from every session runs in queue order. The remaining helpers inspect the published LiveData and
 * write it to crash logs.
 */
package app.ble2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import androidx.lifecycle.MutableLiveData;

import com.clj.fastble.BleManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrobex.mijiabt.data.model.BleDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ble.AppLog;
import app.ble.BleUuids;
import app.ble.exception.BleException;
import app.bluetooth.ui.PermissionChecker;
import transport.GattListener;

public final class GattSession {
    public final String address;
    public BleDevice device;
    public final MutableLiveData<List<BluetoothGattService>> services = new MutableLiveData<>();
    public final MutableLiveData<HashMap<String, byte[]>> characteristicValues = new MutableLiveData<>();
    public final HashMap<String, byte[]> valueCache = new HashMap<>();
    /**
     * Static, so one queue and one worker thread are shared by every GattSession, and a read
     * waiting in one session delays queued work from all others.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set to true on any successful connection, even when the device information service is
     * absent.
     */
    public boolean serviceFound;

    public GattSession(String address) {
        this.address = address;

        // setValue makes an empty map visible at once and must run on the main thread, so the
        // constructor must too; the posted empty map replaces it later on the main looper.
        characteristicValues.postValue(new HashMap<>());
        characteristicValues.setValue(new HashMap<>());

        synchronized (this) {
            // services is freshly created with no value, so this check passes and connect runs
            // during construction.
            if (services.getValue() == null || services.getValue().isEmpty()) {
                connect();
            }
        }
    }

    // Packs "major.minor.patch_build" into one comparable number; null if it can't be parsed.
    public static Boolean isVersionOlderThan(int version, CharSequence ver) {
        // For "1.2.3_4567" the sum is 1_000_000_000 + 2_000_000 + 300_000 + 4567 = 1_002_304_567,
        // which is then compared against version. Major and minor allow two digits, patch one, and
        // build exactly four; the trailing word boundary rejects "1.2.3_45678".
        Pattern pattern = Pattern.compile(
                "^(\\d{1,2})\\.(\\d{1,2})\\.(\\d)_(\\d{4})\\b", Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(ver);

        try {
            if (matcher.find()) {
                long ver_low = Long.parseLong(matcher.group(4));
                long ver_3 = Long.parseLong(matcher.group(3)) * 100_000;
                long ver_2 = Long.parseLong(matcher.group(2)) * 1_000_000;
                long ver_1 = Long.parseLong(matcher.group(1)) * 1_000_000_000;
                long prog_version = ver_1 + ver_2 + ver_3 + ver_low;

                return (prog_version < version);
            } else {
                // When there is no match, the raw string is logged and an exception recorded, then
                // the method falls through to return null.
                FirebaseCrashlytics.getInstance().log("fw: '" + ver + "'");
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Wrong "));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("fw: '" + ver + "'");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }


    public final boolean hasCharacteristic(String uuid) {
        if (services.getValue() == null || services.getValue().isEmpty()) {
            return false;
        }

        for (int i = 0; i < services.getValue().size(); i++) {
            // Only the first service with this fixed UUID is searched, and other services are
            // ignored. UUID.fromString throws for a malformed uuid only once such a service is
            // found.
            if (services.getValue().get(i).getUuid().toString().equalsIgnoreCase("ebe0ccb0-7a0a-4b0c-8a1a-6ff2997da3a6")) {
                return services.getValue().get(i).getCharacteristic(UUID.fromString(uuid)) != null;
            }
        }

        return false;
    }

    public final void connect() {
        // Without the connect permission no connection is attempted and services stays unset, so
        // hasCharacteristic keeps returning false.
        if (!PermissionChecker.canConnectBluetooth(PermissionChecker.InstanceHolder.INSTANCE.context)) {
            AppLog.warn("ࠂ", "Missing CONNECT permission");
            return;
        }

        BleManager.getInstance().connect(address, new GattListener() {
            @Override
            public final void onDisConnected() {
            }

            @Override
            public final void onStartConnect() {
            }

            @Override
            public final void onConnectSuccess(com.clj.fastble.data.BleDevice device, BluetoothGatt gatt) {
                // postValue lets this callback publish the list from any thread; observers receive
                // it once the main looper handles it.
                services.postValue(gatt.getServices());
                BluetoothGattService info = gatt.getService(BleUuids.deviceInfoServiceUuid);
                serviceFound = true;

                if (info != null) {
                    List<BluetoothGattCharacteristic> characteristics = info.getCharacteristics();
                    // A fastble device holder is built from the adapter's remote device so the
                    // queued reads and disconnect can address it.
                    BluetoothDevice btdevice = DeviceManager.getInstance().adapter.getRemoteDevice(address);
                    com.clj.fastble.data.BleDevice deviceHolder = new com.clj.fastble.data.BleDevice(btdevice);

                    for (BluetoothGattCharacteristic chr : characteristics) {
                        executor.execute(() -> {
                            // ReadCallback stores a successful value in valueCache and republishes
                            // it; failed reads are dropped. The read is waited for, so reads stay
                            // one at a time.
                            CountDownLatch latch = new CountDownLatch(1);
                            BleManager.getInstance().read(deviceHolder, chr.getService().getUuid().toString(), chr.getUuid().toString(),
                                    new ReadCallback(GattSession.this, chr.getUuid().toString(), latch));
                            try {
                                // Blocks the shared worker until ReadCallback counts the latch
                                // down.
                                latch.await();
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag; the task then ends and the executor
                                // moves on to the next queued task.
                                Thread.currentThread().interrupt();
                            }
                        });
                    }
                    // Runs after all queued reads on the single-thread executor.
                    executor.execute(() -> BleManager.getInstance().disconnect(deviceHolder));
                } else {
                    // Without the device information service nothing is read and the connection
                    // closes at once, though the service list was already posted.
                    gatt.disconnect();
                }
            }

            @Override
            public final void onConnectFail(BleException error) {

            }
        });
    }

    public final void logState() {
        if (device != null) {
            // device is never set by this class, so these lines run only if a caller assigns it.
            FirebaseCrashlytics.getInstance().log("p did=" + device.getName());
            FirebaseCrashlytics.getInstance().log("p mac=" + device.getAddress());
            FirebaseCrashlytics.getInstance().log("p name=" + device.getName());
            FirebaseCrashlytics.getInstance().log("p ser=" + device.getServiceType());
            FirebaseCrashlytics.getInstance().log("p seen=" + device.getLastSeen());
        }

        if (hasCharacteristicValues()) {
            for (Map.Entry<String, byte[]> chr : characteristicValues.getValue().entrySet()) {
                // Each value is decoded with the platform default charset, so non-text bytes may
                // log as replacement characters.
                FirebaseCrashlytics.getInstance().log(chr.getKey() + ":" + (new String(chr.getValue())));
            }
        }

        if (services.getValue() != null)
            for (BluetoothGattService serv : services.getValue()) {
                FirebaseCrashlytics.getInstance().log("serv=" + serv.getUuid().toString());
                // Services whose characteristic list is null are logged without any characteristic
                // lines.
                if (serv.getCharacteristics() != null)
                    for (BluetoothGattCharacteristic chr : serv.getCharacteristics()) {
                        FirebaseCrashlytics.getInstance().log("  chr=" + chr.getUuid().toString());
                    }
            }
    }

    public final boolean hasCharacteristicValues() {
        // A null map and an empty one both count as having no values, so the constructor's empty
        // map reports false.
        return (characteristicValues.getValue() != null) && (!characteristicValues.getValue().isEmpty());
    }

}
