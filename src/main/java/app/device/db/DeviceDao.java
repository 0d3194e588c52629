/*
 * Declares the reads and writes on stored device records. Lookup and delete are keyed by mac, and
 * there is also a list that can be observed for changes.
 */
package app.device.db;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;

public interface DeviceDao {
    ArrayList<DeviceRecord> getAll();

    DeviceRecord findByMac(String mac);

    long insertDevice(DeviceRecord device);

    void updateDevice(DeviceRecord device);

    int deleteByMac(String mac);


    LiveData<List<DeviceRecord>> getTracker();

}
