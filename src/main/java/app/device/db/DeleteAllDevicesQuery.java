/*
 * A shared Room statement that deletes every row of the device table. Room compiles it once and
 * reuses it.
 */
package app.device.db;

import androidx.room.SharedSQLiteStatement;

import com.talrobex.mijiabt.data.db.AppDatabaseRoom;

public final class DeleteAllDevicesQuery extends SharedSQLiteStatement {
    public DeleteAllDevicesQuery(AppDatabaseRoom db) {
        super(db);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM MijiaDevice";
    }
}
