/*
 * Maps the MijiaDevice table to DeviceRecord objects and back for a Room database. Writes go
 * through adapter and query objects built once in the constructor; each call acquires a statement
 * from them, binds it, runs it and releases it. Each write runs inside a database transaction,
 * while reads run a query through DBUtil, map columns by name and close the cursor and release the
 * pooled statement in a finally block. Every method checks first that it is not inside a
 * suspending transaction. getTracker returns a LiveData tied to the table, so observers are told
 * when MijiaDevice changes.
 */
package app.device.db

import android.database.Cursor

import androidx.lifecycle.LiveData
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil

import com.talrobex.mijiabt.data.db.AppDatabaseRoom

import java.util.Locale

import converter.GsonDbConverter

import androidx.sqlite.db.SupportSQLiteStatement

/**
 * The constructor parameter has the same name as the field, so inside init the bare name refers to
 * the parameter and only this.__db refers to the field.
 */
class DeviceDaoImpl(__db: AppDatabaseRoom) : DeviceDao {
  /**
   * Held as the RoomDatabase supertype, which has all the transaction, query and
   * invalidation-tracker calls the methods here use.
   */
  @JvmField
  val __db: RoomDatabase

  val __insertAdapterOfDeviceRecord: DeviceInsertAdapter

  val __updateAdapterOfDeviceRecord: DeviceUpdateAdapter

  /**
   * These objects are long-lived and shared by every call; a method must hand each acquired
   * statement back through release, or the object cannot reuse it.
   */
  val __preparedStmtOfDeleteDeviceByMac: DeleteDeviceByMacQuery

  init {
    this.__db = __db
    this.__insertAdapterOfDeviceRecord = DeviceInsertAdapter(__db)
    DeviceDeleteAdapter(__db)
    this.__updateAdapterOfDeviceRecord = DeviceUpdateAdapter(__db)
    this.__preparedStmtOfDeleteDeviceByMac = DeleteDeviceByMacQuery(__db)
    DeleteAllDevicesQuery(__db)
  }

  /**
   * Returns the value of executeInsert, which for SQLite is the row id of the new row, or -1 if
   * the insert did not happen.
   */
  public override fun insertDevice(d: DeviceRecord): Long {
    // This is a blocking call, so it refuses to run inside a coroutine-based transaction.
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // Unlike deleteByMac, the statement is acquired after beginTransaction, so a failure in
      // acquire still reaches endTransaction.
      val _stmt: SupportSQLiteStatement = __insertAdapterOfDeviceRecord.acquire()
      // setTransactionSuccessful is reached only if the insert returned without throwing;
      // endTransaction runs in every case. The statement is released before
      // setTransactionSuccessful, whether or not the insert failed.
      val _result: Long = try {
        __insertAdapterOfDeviceRecord.bind(_stmt, d)
        _stmt.executeInsert()
      } finally {
        __insertAdapterOfDeviceRecord.release(_stmt)
      }
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * The statement is taken and bound before beginTransaction is called. Its release comes after
   * endTransaction in the same finally block, so it is returned on every path, including a failed
   * delete.
   */
  public override fun deleteByMac(mac: String?): Int {
    __db.assertNotSuspendingTransaction()
    // Parameter index 1 is the only placeholder; a null mac is bound as SQL NULL rather than
    // rejected here.
    val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteDeviceByMac.acquire()
    if (mac == null) {
      _stmt.bindNull(1)
    } else {
      _stmt.bindString(1, mac)
    }
    __db.beginTransaction()
    try {
      // Returns the count of deleted rows; 0 when no row matched, so callers can tell a miss from
      // a hit.
      val _result: Int = _stmt.executeUpdateDelete()
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
      __preparedStmtOfDeleteDeviceByMac.release(_stmt)
    }
  }

  /**
   * Follows the same transaction and release order as insertDevice but drops the affected-row
   * count, so a caller cannot tell whether any row matched.
   */
  public override fun updateDevice(d: DeviceRecord) {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      val _stmt: SupportSQLiteStatement = __updateAdapterOfDeviceRecord.acquire()
      try {
        __updateAdapterOfDeviceRecord.bind(_stmt, d)
        _stmt.executeUpdateDelete()
      } finally {
        __updateAdapterOfDeviceRecord.release(_stmt)
      }
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  public override fun getAll(): ArrayList<DeviceRecord> {
    val _sql: String = "SELECT * FROM MijiaDevice"
    // Zero bind arguments; the pooled query is returned by release in the finally block.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    __db.assertNotSuspendingTransaction()
    // The false flag means the cursor is used as the database returns it and is not copied into
    // memory first.
    val _cursor: Cursor = DBUtil.query(__db, _statement, false)
    try {
      // Column positions are looked up by name once, before the loop; if any of these eleven
      // columns is missing, getColumnIndexOrThrow throws before any row is read.
      val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "_id")
      val _cursorIndexOfMac: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "mac")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfLastSeen: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen")
      val _cursorIndexOfLastSaveTemp: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSaveTemp")
      val _cursorIndexOfLastSaveBatt: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSaveBatt")
      val _cursorIndexOfOffsetTemp: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetTemp")
      val _cursorIndexOfOffsetHum: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetHum")
      val _cursorIndexOfGson: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "gson")
      val _cursorIndexOfHidden: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden")
      val _cursorIndexOfDevId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "devId")
      // Sized from the row count, so for 3 rows the list needs no resizing while the loop adds 3
      // records.
      val _result: ArrayList<DeviceRecord> = ArrayList<DeviceRecord>(_cursor.count)
      while (_cursor.moveToNext()) {
        val _item: DeviceRecord = DeviceRecord()
        // Every column is checked with isNull first, because getInt or getLong on a NULL would
        // return 0 instead of leaving the field null.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.deviceId = null
        } else {
          _item.deviceId = _cursor.getInt(_cursorIndexOfId)
        }
        if (_cursor.isNull(_cursorIndexOfMac)) {
          _item.mac = null
        } else {
          _item.mac = _cursor.getString(_cursorIndexOfMac)
        }
        // Every row must have a non-null mac, or the !! throws and the whole list is lost; stored
        // "a4:c1:38:0a:1b:2c" comes back as "A4:C1:38:0A:1B:2C".
        _item.mac = _item.mac!!.uppercase(Locale.getDefault())
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName)
        }
        if (_cursor.isNull(_cursorIndexOfLastSeen)) {
          _item.lastSeen = null
        } else {
          _item.lastSeen = _cursor.getLong(_cursorIndexOfLastSeen)
        }
        if (_cursor.isNull(_cursorIndexOfLastSaveTemp)) {
          _item.lastSaveTemp = null
        } else {
          _item.lastSaveTemp = _cursor.getLong(_cursorIndexOfLastSaveTemp)
        }
        if (_cursor.isNull(_cursorIndexOfLastSaveBatt)) {
          _item.lastSaveBatt = null
        } else {
          _item.lastSaveBatt = _cursor.getLong(_cursorIndexOfLastSaveBatt)
        }
        if (_cursor.isNull(_cursorIndexOfOffsetTemp)) {
          _item.offsetTemp = null
        } else {
          _item.offsetTemp = _cursor.getFloat(_cursorIndexOfOffsetTemp)
        }
        if (_cursor.isNull(_cursorIndexOfOffsetHum)) {
          _item.offsetHum = null
        } else {
          _item.offsetHum = _cursor.getFloat(_cursorIndexOfOffsetHum)
        }
        val _tmp_1: String?
        if (_cursor.isNull(_cursorIndexOfGson)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfGson)
        }
        // The gson text, or null when the column is NULL, is converted by GsonDbConverter before
        // it is stored on the record.
        _item.gson = GsonDbConverter.fromString(_tmp_1)
        val _tmp_2: Int?
        if (_cursor.isNull(_cursorIndexOfHidden)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfHidden)
        }
        val _tmp_3: Boolean?
        if (_tmp_2 == null) {
          _tmp_3 = null
        } else {
          // hidden is stored as an integer: 0 gives false, any other value such as 1 or 2 gives
          // true, and NULL stays null.
          _tmp_3 = _tmp_2 != 0
        }
        _item.hidden = _tmp_3
        if (_cursor.isNull(_cursorIndexOfDevId)) {
          _item.devId = null
        } else {
          _item.devId = _cursor.getInt(_cursorIndexOfDevId)
        }
        _result.add(_item)
      }
      return _result
    } finally {
      // Runs even when mapping throws partway, so the cursor is closed and the statement goes back
      // to the pool on every path.
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Same column mapping as getAll, applied to at most one row.
   */
  public override fun findByMac(mac: String?): DeviceRecord? {
    // LIMIT 1 means that if several rows share a mac, only the first one SQLite returns is used.
    val _sql: String = "SELECT * FROM MijiaDevice WHERE mac=? LIMIT 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    // In SQL, mac=NULL is never true, so a null argument finds no row and the method returns null.
    if (mac == null) {
      _statement.bindNull(1)
    } else {
      _statement.bindString(1, mac)
    }
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = DBUtil.query(__db, _statement, false)
    try {
      val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "_id")
      val _cursorIndexOfMac: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "mac")
      val _cursorIndexOfName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfLastSeen: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen")
      val _cursorIndexOfLastSaveTemp: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSaveTemp")
      val _cursorIndexOfLastSaveBatt: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSaveBatt")
      val _cursorIndexOfOffsetTemp: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetTemp")
      val _cursorIndexOfOffsetHum: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetHum")
      val _cursorIndexOfGson: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "gson")
      val _cursorIndexOfHidden: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden")
      val _cursorIndexOfDevId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "devId")
      val _result: DeviceRecord?
      if (_cursor.moveToFirst()) {
        _result = DeviceRecord()
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.deviceId = null
        } else {
          _result.deviceId = _cursor.getInt(_cursorIndexOfId)
        }
        if (_cursor.isNull(_cursorIndexOfMac)) {
          _result.mac = null
        } else {
          _result.mac = _cursor.getString(_cursorIndexOfMac)
        }
        // The match in the query uses the stored value as it is; only the returned record has its
        // mac uppercased.
        _result.mac = _result.mac!!.uppercase(Locale.getDefault())
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName)
        }
        if (_cursor.isNull(_cursorIndexOfLastSeen)) {
          _result.lastSeen = null
        } else {
          _result.lastSeen = _cursor.getLong(_cursorIndexOfLastSeen)
        }
        if (_cursor.isNull(_cursorIndexOfLastSaveTemp)) {
          _result.lastSaveTemp = null
        } else {
          _result.lastSaveTemp = _cursor.getLong(_cursorIndexOfLastSaveTemp)
        }
        if (_cursor.isNull(_cursorIndexOfLastSaveBatt)) {
          _result.lastSaveBatt = null
        } else {
          _result.lastSaveBatt = _cursor.getLong(_cursorIndexOfLastSaveBatt)
        }
        if (_cursor.isNull(_cursorIndexOfOffsetTemp)) {
          _result.offsetTemp = null
        } else {
          _result.offsetTemp = _cursor.getFloat(_cursorIndexOfOffsetTemp)
        }
        if (_cursor.isNull(_cursorIndexOfOffsetHum)) {
          _result.offsetHum = null
        } else {
          _result.offsetHum = _cursor.getFloat(_cursorIndexOfOffsetHum)
        }
        val _tmp: String?
        if (_cursor.isNull(_cursorIndexOfGson)) {
          _tmp = null
        } else {
          _tmp = _cursor.getString(_cursorIndexOfGson)
        }
        _result.gson = GsonDbConverter.fromString(_tmp)
        val _tmp_1: Int?
        if (_cursor.isNull(_cursorIndexOfHidden)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfHidden)
        }
        val _tmp_2: Boolean?
        if (_tmp_1 == null) {
          _tmp_2 = null
        } else {
          _tmp_2 = _tmp_1 != 0
        }
        _result.hidden = _tmp_2
        if (_cursor.isNull(_cursorIndexOfDevId)) {
          _result.devId = null
        } else {
          _result.devId = _cursor.getInt(_cursorIndexOfDevId)
        }
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * The query is not run here: the statement goes to DeviceLoader, and the tracker's LiveData is
   * linked to the MijiaDevice table name so writes to that table invalidate it.
   */
  public override fun getTracker(): LiveData<List<DeviceRecord>> {
    val _sql: String = "SELECT * FROM MijiaDevice"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _tracker: InvalidationTracker = __db.invalidationTracker
    val _tableNames: Array<String> = arrayOf("MijiaDevice")
    // The loader gets both this DAO and the acquired statement, so the statement has to stay
    // unreleased here.
    val _loader: DeviceLoader = DeviceLoader(this, _statement)
    // Every observed table must be known to the invalidation tracker: createLiveData checks the
    // names (lowercased with Locale.US) and throws for an unknown one before anything is returned.
    return _tracker.createLiveData(_tableNames, false, _loader)
  }
}
