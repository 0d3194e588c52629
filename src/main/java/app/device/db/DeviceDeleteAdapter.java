package app.device.db;

import androidx.room.u3fe5_2;

import com.talrobex.mijiabt.data.db.AppDatabaseRoom;

public final class DeviceDeleteAdapter extends u3fe5_2 {
    public DeviceDeleteAdapter(AppDatabaseRoom database) {
        super(database, 0);
    }

    @Override
    public final void ᖥ(sqlite.SqlStatement statement, Object object) {
        DeviceRecord entity = (DeviceRecord) object;
        // Only the _id key is bound. A null deviceId binds NULL, and `_id` = NULL matches no row,
        // so nothing is deleted.
        if (entity.deviceId == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, entity.deviceId);
        }
    }

    @Override
    public final String 㓰() {
        return "DELETE FROM `MijiaDevice` WHERE `_id` = ?";
    }
}
