/*
 * A Room adapter that deletes one device row by its primary key. bind puts the record's deviceId
 * into the single placeholder.
 */
package app.device.db;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talrobex.mijiabt.data.db.AppDatabaseRoom;

public final class DeviceDeleteAdapter extends EntityDeletionOrUpdateAdapter {
    public DeviceDeleteAdapter(AppDatabaseRoom database) {
        super(database);
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Object object) {
        DeviceRecord entity = (DeviceRecord) object;
        // A null id binds NULL. Since `_id = NULL` is never true in SQL, the delete then removes
        // no row.
        if (entity.deviceId == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, entity.deviceId);
        }
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM `MijiaDevice` WHERE `_id` = ?";
    }
}
