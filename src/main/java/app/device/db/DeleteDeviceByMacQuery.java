/*
 * A shared Room statement that deletes the device rows whose mac equals the value bound at index
 * 1. The adapters store macs upper-cased, so the bound value must be upper-case too.
 */
package app.device.db;

import androidx.room.SharedSQLiteStatement;

import com.talrobex.mijiabt.data.db.AppDatabaseRoom;

public final class DeleteDeviceByMacQuery extends SharedSQLiteStatement {
    public DeleteDeviceByMacQuery(AppDatabaseRoom db) {
        super(db);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM MijiaDevice WHERE mac=?";
    }
}
