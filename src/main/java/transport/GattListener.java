package transport;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import app.ble.exception.BleException;
import com.clj.fastble.data.BleDevice;

/**
 * FastBle's BleGattCallback on the platform GATT callback: connect started, failed, succeeded
 * (services discovered) and disconnected.
 */
public abstract class GattListener extends BluetoothGattCallback {
  public abstract void onConnectSuccess(BleDevice device,
      BluetoothGatt gatt);
  public abstract void onConnectFail(BleException exception);
  public abstract void onDisConnected();

  public abstract void onStartConnect();
}
