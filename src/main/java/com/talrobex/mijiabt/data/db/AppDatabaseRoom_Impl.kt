/*
 * Creates and checks the SQLite schema for the MijiaDevice table and hands out one shared
 * DeviceDaoImpl. Room calls createOpenHelper, whose delegate creates the tables on a fresh
 * database and validates the live table against the expected column list. On open, the delegate
 * stores the database handle and starts the invalidation tracker before it runs the registered
 * onOpen callbacks. clearAllTables empties MijiaDevice and every table whose name matches mac_% in
 * one transaction, then checkpoints the WAL and compacts the file.
 */
package com.talrobex.mijiabt.data.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.util.DBUtil
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.device.db.DeviceDao
import app.device.db.DeviceDaoImpl

/**
 * Room implementation of [AppDatabaseRoom] holding the `MijiaDevice` table.
 */
class AppDatabaseRoom_Impl : AppDatabaseRoom() {

    /**
     * Volatile, so a thread taking the unlocked fast path in deviceDao sees a fully built instance
     * once another thread has published it.
     */
    @Volatile
    @JvmField
    var deviceDaoInstance: DeviceDaoImpl? = null

    /**
     * Double-checked locking: after the first call this returns without locking, and every caller
     * gets the same DeviceDaoImpl.
     */
    override fun deviceDao(): DeviceDao {
        if (deviceDaoInstance != null) return deviceDaoInstance!!
        synchronized(this) {
            // Checked again inside the lock: two threads can both pass the unlocked check, and
            // only the first to enter may construct.
            if (deviceDaoInstance == null) {
                deviceDaoInstance = DeviceDaoImpl(this)
            }
            return deviceDaoInstance!!
        }
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        val shadowTables = HashMap<String, String>(0)
        val viewTables = HashMap<String, Set<String>>(0)
        // Only MijiaDevice is tracked, and there are no shadow or view tables, so observers are
        // notified only of changes to that table.
        return InvalidationTracker(this, shadowTables, viewTables, "MijiaDevice")
    }

    override fun createOpenHelper(configuration: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // The 2 is the schema version, and the two hash strings after the delegate are the
        // identity hashes that RoomOpenHelper compares with the one stored in room_master_table.
        val openHelperCallback = RoomOpenHelper(configuration, object : RoomOpenHelper.Delegate(2) {
            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `MijiaDevice`")
                val callbacks = this@AppDatabaseRoom_Impl.mCallbacks
                if (callbacks != null) {
                    for (i in 0 until callbacks.size) {
                        checkNotNull(this@AppDatabaseRoom_Impl.mCallbacks!![i])
                    }
                }
            }

            // Runs before migrations so that FTS sync triggers do not fire while tables are
            // altered.
            override fun onPreMigrate(db: SupportSQLiteDatabase) {
                DBUtil.dropFtsSyncTriggers(db)
            }

            // Each column is declared nullable with no default, and _id is the only one with a
            // primary-key position (1). A single difference in name, type, nullability or key
            // makes validation fail, and Room then refuses to open the database.
            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
                val columns = HashMap<String, TableInfo.Column>(11)
                columns.put("_id", TableInfo.Column("_id", "INTEGER", false, 1, null as String?, 1))
                columns.put("mac", TableInfo.Column("mac", "TEXT", false, 0, null as String?, 1))
                columns.put("name", TableInfo.Column("name", "TEXT", false, 0, null as String?, 1))
                columns.put("lastSeen", TableInfo.Column("lastSeen", "INTEGER", false, 0, null as String?, 1))
                columns.put("lastSaveTemp", TableInfo.Column("lastSaveTemp", "INTEGER", false, 0, null as String?, 1))
                columns.put("lastSaveBatt", TableInfo.Column("lastSaveBatt", "INTEGER", false, 0, null as String?, 1))
                columns.put("offsetTemp", TableInfo.Column("offsetTemp", "REAL", false, 0, null as String?, 1))
                columns.put("offsetHum", TableInfo.Column("offsetHum", "REAL", false, 0, null as String?, 1))
                columns.put("gson", TableInfo.Column("gson", "TEXT", false, 0, null as String?, 1))
                columns.put("hidden", TableInfo.Column("hidden", "INTEGER", false, 0, null as String?, 1))
                columns.put("devId", TableInfo.Column("devId", "INTEGER", false, 0, null as String?, 1))
                // The two empty sets mean the table is expected to have no foreign keys and no
                // indices.
                val expected = TableInfo("MijiaDevice", columns, HashSet(0), HashSet(0))
                val existing = TableInfo.read(db, "MijiaDevice")
                return if (expected == existing) {
                    RoomOpenHelper.ValidationResult(true, null as String?)
                } else {
                    RoomOpenHelper.ValidationResult(false, "MijiaDevice(com.talrobex.mijiabt.data.db.MijiaDeviceRoom).\n Expected:\n$expected\n Found:\n$existing")
                }
            }

            override fun onPostMigrate(db: SupportSQLiteDatabase) {}

            override fun createAllTables(db: SupportSQLiteDatabase) {
                // These column definitions must stay in step with the expected columns in
                // onValidateSchema, or a freshly created database would fail its own validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `MijiaDevice` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `mac` TEXT, `name` TEXT, `lastSeen` INTEGER, `lastSaveTemp` INTEGER, `lastSaveBatt` INTEGER, `offsetTemp` REAL, `offsetHum` REAL, `gson` TEXT, `hidden` INTEGER, `devId` INTEGER)")
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // Row 42 holds the schema identity hash. INSERT OR REPLACE keeps the table at a
                // single row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c161ee56519f3a38423360187680a4c')")
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                val callbacks = this@AppDatabaseRoom_Impl.mCallbacks
                if (callbacks != null) {
                    for (i in 0 until callbacks.size) {
                        checkNotNull(this@AppDatabaseRoom_Impl.mCallbacks!![i])
                    }
                }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // The handle and the tracker are set up before the callbacks run, so a callback
                // can already query through this database.
                this@AppDatabaseRoom_Impl.mDatabase = db
                this@AppDatabaseRoom_Impl.internalInitInvalidationTracker(db)
                val callbacks = this@AppDatabaseRoom_Impl.mCallbacks
                if (callbacks != null) {
                    for (i in 0 until callbacks.size) {
                        this@AppDatabaseRoom_Impl.mCallbacks!![i].onOpen(db)
                    }
                }
            }
        }, "5c161ee56519f3a38423360187680a4c", "4678492818fa77bc22abc83304f6ccb2")
        val context = configuration.context
        val name = configuration.name
        val helperConfiguration = SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(openHelperCallback).build()
        return configuration.sqliteOpenHelperFactory.create(helperConfiguration)
    }

    /**
     * Must run off the main thread because it does blocking deletes and a VACUUM.
     */
    override fun clearAllTables() {
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `MijiaDevice`")
            // the per-sensor history tables (App.buildDeviceId) are tables of this database too
            db.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE ?", arrayOf<Any?>("mac_%")).use { c ->
                while (c.moveToNext()) db.execSQL("DELETE FROM `" + c.getString(0) + "`")
            }
            // Without this the deletes are rolled back in endTransaction. Either every listed
            // table is emptied or none is.
            setTransactionSuccessful()
        } finally {
            endTransaction()
            // Runs after the transaction ends, so the FULL checkpoint can write the committed
            // deletes back into the main database file.
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            // SQLite rejects VACUUM inside a transaction. If the caller already held an outer
            // transaction, this step is skipped and the file is not compacted.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM")
            }
        }
    }
}
