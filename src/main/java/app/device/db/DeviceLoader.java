/*
 * Runs a prepared Room query over the device table and turns each cursor row into a device record,
 * returning them in cursor order. Column positions are looked up by name once, before the row
 * loop. Every nullable column is checked with isNull before it is read, so a null stays null. The
 * cursor is closed after each run, but the query itself is released only when this object is
 * finalized, so one loader can be called more than once.
 */
package app.device.db;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import converter.GsonDbConverter;

public final class DeviceLoader implements Callable<List<DeviceRecord>> {
    /**
     * Supplies the database that the query runs against.
     */
    public final DeviceDaoImpl owner;

    public final RoomSQLiteQuery query;

    public DeviceLoader(DeviceDaoImpl owner, RoomSQLiteQuery query) {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public final List<DeviceRecord> call() throws Exception {
        Cursor query = DBUtil.query(owner.__db, this.query, false);
        try {
            // getColumnIndexOrThrow throws at once if the query result lacks any of these eleven
            // columns.
            int colId = CursorUtil.getColumnIndexOrThrow(query, "_id");
            int colMac = CursorUtil.getColumnIndexOrThrow(query, "mac");
            int colName = CursorUtil.getColumnIndexOrThrow(query, "name");
            int colLastSeen = CursorUtil.getColumnIndexOrThrow(query, "lastSeen");
            int colLastSaveTemp = CursorUtil.getColumnIndexOrThrow(query, "lastSaveTemp");
            int colLastSaveBatt = CursorUtil.getColumnIndexOrThrow(query, "lastSaveBatt");
            int colOffsetTemp = CursorUtil.getColumnIndexOrThrow(query, "offsetTemp");
            int colOffsetHum = CursorUtil.getColumnIndexOrThrow(query, "offsetHum");
            int colGson = CursorUtil.getColumnIndexOrThrow(query, "gson");
            int colHidden = CursorUtil.getColumnIndexOrThrow(query, "hidden");
            int colDevId = CursorUtil.getColumnIndexOrThrow(query, "devId");
            // The list is presized to the row count, so adding rows never grows its array.
            ArrayList<DeviceRecord> list = new ArrayList<>(query.getCount());

            Integer hidden;
            while (query.moveToNext()) {
                DeviceRecord item = new DeviceRecord();
                if (query.isNull(colId))
                    item.deviceId = null;
                else
                    item.deviceId = query.getInt(colId);
                // The mac is upper-cased on read, which matches how the adapters write it.
                item.mac = (query.isNull(colMac) ? null : query.getString(colMac)).toUpperCase();
                if (query.isNull(colName))
                    item.name = null;
                else
                    item.name = query.getString(colName);
                if (query.isNull(colLastSeen))
                    item.lastSeen = null;
                else
                    item.lastSeen = query.getLong(colLastSeen);
                if (query.isNull(colLastSaveTemp))
                    item.lastSaveTemp = null;
                else
                    item.lastSaveTemp = query.getLong(colLastSaveTemp);
                if (query.isNull(colLastSaveBatt))
                    item.lastSaveBatt = null;
                else
                    item.lastSaveBatt = query.getLong(colLastSaveBatt);
                if (query.isNull(colOffsetTemp))
                    item.offsetTemp = null;
                else
                    item.offsetTemp = query.getFloat(colOffsetTemp);
                if (query.isNull(colOffsetHum))
                    item.offsetHum = null;
                else
                    item.offsetHum = query.getFloat(colOffsetHum);
                // A null column reaches the converter as null, and what the record then holds
                // depends on GsonDbConverter.
                item.gson = GsonDbConverter.fromString(query.isNull(colGson) ? null : query.getString(colGson));
                if (query.isNull(colHidden))
                    hidden = null;
                else
                    hidden = query.getInt(colHidden);
                // Any non-zero integer reads as true and 0 reads as false. A null column stays
                // null rather than becoming false.
                item.hidden = hidden == null ? null : hidden != 0;
                // setDevId ignores both null and 0, so in either case the fresh record keeps devId
                // null. For example, a stored 0 loads as null, and getDevId then reports 0.
                if (query.isNull(colDevId))
                    item.setDevId(null);
                else
                    item.setDevId(query.getInt(colDevId));
                list.add(item);
            }
            return list;
        } finally {
            query.close();
        }
    }

    @Override
    public final void finalize() {
        query.release();
    }
}
