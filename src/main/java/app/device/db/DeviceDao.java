package app.device.db;

import androidx.room.u3b5_2;

import java.util.ArrayList;

public interface DeviceDao {
    ArrayList<DeviceRecord> getAll();

    DeviceRecord findByMac(String mac);

    /**
     * For a single insert, Room returns the new row id.
     */
    long insertDevice(DeviceRecord device);

    void updateDevice(DeviceRecord device);

    int deleteByMac(String mac);


    u3b5_2 getTracker();

}
