/*
 * GATT callback adding abstract hooks for a ready device with its GATT handle, a BleException
 * packet, connection and disconnection.
 */
package transport;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import app.ble.exception.BleException;
import com.clj.fastble.data.BleDevice;

public abstract class GattListener extends BluetoothGattCallback {
  public abstract void onDeviceReady(BleDevice BluetoothDeviceAdapter,
      BluetoothGatt BluetoothGatt);
  public abstract void onPacket(BleException BleException);
  public abstract void onConnected();

  public abstract void onDisconnected();
}
