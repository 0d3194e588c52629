/*
 * Writes a changed DeviceRecord back over its MijiaDevice row through Room's update adapter. bind
 * fills all eleven column values in the same order as the insert adapter, then binds deviceId once
 * more for the WHERE clause, so the row is found by its _id. Null fields become SQL NULL, gson is
 * stored as its toString text, and hidden is stored as 1, 0 or NULL.
 */
package app.device.db;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.gson.GsonDb;

public final class DeviceUpdateAdapter extends EntityDeletionOrUpdateAdapter {
    /**
     * Room uses this database to compile the statement from createQuery and run it for each
     * record.
     */
    public DeviceUpdateAdapter(AppDatabaseRoom appDatabaseRoom) {
        super(appDatabaseRoom);
    }

    @Override
    public final void bind(SupportSQLiteStatement supportSQLiteStatement, Object object) {
        // Any object that is not a DeviceRecord throws ClassCastException at this cast.
        DeviceRecord mijiaDevice = (DeviceRecord) object;
        String stringDataToWrite;
        Integer hiddenValue;
        // Indices 1 to 11 follow the SET list in createQuery and index 12 is the WHERE
        // placeholder, so a new column must be bound before it and the final index raised.
        if (mijiaDevice.deviceId == null) {
            supportSQLiteStatement.bindNull(1);
        } else {
            supportSQLiteStatement.bindLong(1, mijiaDevice.deviceId);
        }
        if (mijiaDevice.getMacUpper() == null) {
            supportSQLiteStatement.bindNull(2);
        } else {
            supportSQLiteStatement.bindString(2, mijiaDevice.getMacUpper());
        }
        if (mijiaDevice.name == null) {
            supportSQLiteStatement.bindNull(3);
        } else {
            supportSQLiteStatement.bindString(3, mijiaDevice.name);
        }
        if (mijiaDevice.lastSeen == null) {
            supportSQLiteStatement.bindNull(4);
        } else {
            supportSQLiteStatement.bindLong(4, mijiaDevice.lastSeen);
        }
        if (mijiaDevice.lastSaveTemp == null) {
            supportSQLiteStatement.bindNull(5);
        } else {
            supportSQLiteStatement.bindLong(5, mijiaDevice.lastSaveTemp);
        }
        if (mijiaDevice.lastSaveBatt == null) {
            supportSQLiteStatement.bindNull(6);
        } else {
            supportSQLiteStatement.bindLong(6, mijiaDevice.lastSaveBatt);
        }
        if (mijiaDevice.offsetTemp == null) {
            supportSQLiteStatement.bindNull(7);
        } else {
            supportSQLiteStatement.bindDouble(7, mijiaDevice.offsetTemp);
        }
        if (mijiaDevice.offsetHum == null) {
            supportSQLiteStatement.bindNull(8);
        } else {
            supportSQLiteStatement.bindDouble(8, mijiaDevice.offsetHum);
        }
        GsonDb gsonDevice = mijiaDevice.gson;
        if (gsonDevice == null) {
            stringDataToWrite = null;
        } else {
            stringDataToWrite = gsonDevice.toString();
        }
        if (stringDataToWrite == null) {
            supportSQLiteStatement.bindNull(9);
        } else {
            supportSQLiteStatement.bindString(9, stringDataToWrite);
        }
        // isHidden() is read twice: true maps to 1, false to 0, and null leaves NULL.
        if (mijiaDevice.isHidden() == null) {
            hiddenValue = null;
        } else {
            hiddenValue = mijiaDevice.isHidden() ? 1 : 0;
        }
        if (hiddenValue == null) {
            supportSQLiteStatement.bindNull(10);
        } else {
            supportSQLiteStatement.bindLong(10, hiddenValue);
        }
        // After devId fills index 11, deviceId is bound again at index 12; if deviceId is null,
        // `_id` = NULL is never true in SQL, so no row is updated.
        if (mijiaDevice.devId == null) {
            supportSQLiteStatement.bindNull(11);
        } else {
            supportSQLiteStatement.bindLong(11, mijiaDevice.devId);
        }
        // WHERE `_id` = ?
        if (mijiaDevice.deviceId == null) {
            supportSQLiteStatement.bindNull(12);
        } else {
            supportSQLiteStatement.bindLong(12, mijiaDevice.deviceId);
        }
    }

    @Override
    public final String createQuery() {
        // With OR REPLACE, if the new values clash with another row's unique key, SQLite deletes
        // that other row rather than aborting the update. Because _id is set from the same
        // deviceId used in the WHERE clause, the key itself stays unchanged.
        return "UPDATE OR REPLACE `MijiaDevice` SET `_id` = ?,`mac` = ?,`name` = ?,`lastSeen` = ?,`lastSaveTemp` = ?,`lastSaveBatt` = ?,`offsetTemp` = ?,`offsetHum` = ?,`gson` = ?,`hidden` = ?,`devId` = ? WHERE `_id` = ?";
    }
}
