package app.device.db;

import androidx.room.u2c41_2;

import com.talrobex.mijiabt.data.db.AppDatabaseRoom;

public final class DeleteAllDevicesQuery extends u2c41_2 {
    public DeleteAllDevicesQuery(AppDatabaseRoom db) {
        super(db);
    }

    @Override
    public final String 㓰() {
        // There is no WHERE clause, so this empties the whole MijiaDevice table.
        return "DELETE FROM MijiaDevice";
    }
}
