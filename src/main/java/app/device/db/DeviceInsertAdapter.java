/*
 * Writes one DeviceRecord as a row of the MijiaDevice table through Room's insertion adapter. Room
 * prepares the statement from createQuery and calls bind for each record, which fills the eleven
 * placeholders in column order. Any null field becomes SQL NULL, the gson object is stored as its
 * toString text, and the hidden flag is stored as an integer.
 */
package app.device.db;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.gson.GsonDb;

public final class DeviceInsertAdapter extends EntityInsertionAdapter {
    /**
     * Room uses this database to compile and run the insert statement.
     */
    public DeviceInsertAdapter(AppDatabaseRoom appDatabaseRoom) {
        super(appDatabaseRoom);
    }

    @Override
    public final void bind(SupportSQLiteStatement supportSQLiteStatement, Object object) {
        // Any object that is not a DeviceRecord throws ClassCastException at this cast.
        DeviceRecord mijiaDevice = (DeviceRecord) object;
        String stringDataToWrite;
        Integer hiddenValue;
        // Bind indices are 1-based and must follow the column list in createQuery, so adding or
        // reordering a column means renumbering every bind after it.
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
        // The gson column holds whatever GsonDb.toString returns; a null gson field and a toString
        // that returns null both end as NULL.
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
        // The Boolean maps to an integer: true binds 1, false binds 0 and null binds NULL, so the
        // column keeps all three states.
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
        if (mijiaDevice.devId == null) {
            supportSQLiteStatement.bindNull(11);
        } else {
            supportSQLiteStatement.bindLong(11, mijiaDevice.devId);
        }
    }

    @Override
    public final String createQuery() {
        // With OR REPLACE, an insert whose _id or other unique key matches an existing row deletes
        // that row and writes this one in its place instead of failing.
        return "INSERT OR REPLACE INTO `MijiaDevice` (`_id`,`mac`,`name`,`lastSeen`,`lastSaveTemp`,`lastSaveBatt`,`offsetTemp`,`offsetHum`,`gson`,`hidden`,`devId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
    }
}
