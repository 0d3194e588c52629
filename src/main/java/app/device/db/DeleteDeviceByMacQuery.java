package app.device.db;

import androidx.room.u2c41_2;

import com.talrobex.mijiabt.data.db.AppDatabaseRoom;

public final class DeleteDeviceByMacQuery extends u2c41_2 {
    public DeleteDeviceByMacQuery(AppDatabaseRoom db) {
        super(db);
    }

    @Override
    public final String 㓰() {
        // = compares exactly. Stored MACs are upper-cased, so pass the MAC upper-cased.
        return "DELETE FROM MijiaDevice WHERE mac=?";
    }
}
