package com.talrobex.mijiabt.data.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import automigration.MigrationSpec
import app.device.db.DeviceDao
import app.device.db.DeviceDaoImpl
import kotlinx.coroutines.u3515_2
import migration.DbMigration
import schema.TableSchema
import sqlite.SqlOpenHelper

/**
 * Room implementation of [AppDatabaseRoom] holding the `MijiaDevice` table.
 */
class AppDatabaseRoom_Impl : AppDatabaseRoom() {

    @Volatile
    @JvmField
    var deviceDaoInstance: DeviceDaoImpl? = null

    override fun deviceDao(): DeviceDao {
        // Double-checked locking: the unsynchronized read relies on @Volatile so another thread
        // never sees a partly built DAO, and the lock keeps at most one DeviceDaoImpl per
        // database.
        if (deviceDaoInstance != null) return deviceDaoInstance!!
        synchronized(this) {
            if (deviceDaoInstance == null) {
                deviceDaoInstance = DeviceDaoImpl(this)
            }
            return deviceDaoInstance!!
        }
    }

    override fun getRequiredAutoMigrationSpecs(): Set<Class<out MigrationSpec>> {
        return HashSet()
    }

    override fun getAutoMigrations(map: LinkedHashMap<Class<*>, Any>): List<DbMigration> {
        return emptyList()
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        val returnMap = HashMap<String, String>(0)
        val returnMap2 = HashMap<String, Set<String>>(0)
        // Only MijiaDevice is tracked. The empty maps mean there are no shadow tables or views.
        return InvalidationTracker(this, returnMap, returnMap2, "MijiaDevice")
    }

    override fun createOpenHelper(configuration: DatabaseConfiguration): SqlOpenHelper {
        val coroutineRoom = RoomOpenHelper(configuration, object : RoomOpenHelper.Delegate(2) {
            override fun dropAllTables(db: androidx.sqlite.db.framework.u802_2) {
                db.㼼("DROP TABLE IF EXISTS `MijiaDevice`")
                val callbacks = this@AppDatabaseRoom_Impl.mCallbacks
                if (callbacks != null) {
                    for (i in 0 until callbacks.size) {
                        checkNotNull(this@AppDatabaseRoom_Impl.mCallbacks!![i])
                    }
                }
            }

            override fun onPreMigrate(db: androidx.sqlite.db.framework.u802_2) {
                u3515_2.㼵(db)
            }

            override fun onValidateSchema(db: androidx.sqlite.db.framework.u802_2): RoomOpenHelper.ValidationResult {
                // The expected column set must mirror the CREATE statement in createAllTables
                // exactly. A column added or retyped in one place but not the other fails
                // validation on every open.
                val hashMap = HashMap<String, TableSchema.Column>(11)
                hashMap.put("_id", TableSchema.Column(1, 1, "_id", "INTEGER", null as String?, false))
                hashMap.put("mac", TableSchema.Column(0, 1, "mac", "TEXT", null as String?, false))
                hashMap.put("name", TableSchema.Column(0, 1, "name", "TEXT", null as String?, false))
                hashMap.put("lastSeen", TableSchema.Column(0, 1, "lastSeen", "INTEGER", null as String?, false))
                hashMap.put("lastSaveTemp", TableSchema.Column(0, 1, "lastSaveTemp", "INTEGER", null as String?, false))
                hashMap.put("lastSaveBatt", TableSchema.Column(0, 1, "lastSaveBatt", "INTEGER", null as String?, false))
                hashMap.put("offsetTemp", TableSchema.Column(0, 1, "offsetTemp", "REAL", null as String?, false))
                hashMap.put("offsetHum", TableSchema.Column(0, 1, "offsetHum", "REAL", null as String?, false))
                hashMap.put("gson", TableSchema.Column(0, 1, "gson", "TEXT", null as String?, false))
                hashMap.put("hidden", TableSchema.Column(0, 1, "hidden", "INTEGER", null as String?, false))
                hashMap.put("devId", TableSchema.Column(0, 1, "devId", "INTEGER", null as String?, false))
                val expected = TableSchema("MijiaDevice", hashMap, HashSet(0), HashSet(0))
                val existing = TableSchema.read(db, "MijiaDevice")
                return if (expected == existing) {
                    RoomOpenHelper.ValidationResult(true, null as String?)
                } else {
                    // The message carries both the expected and the actual schema, so a mismatch
                    // can be diagnosed from the error alone.
                    RoomOpenHelper.ValidationResult(false, "MijiaDevice(com.talrobex.mijiabt.data.db.MijiaDeviceRoom).\n Expected:\n$expected\n Found:\n$existing")
                }
            }

            override fun ᖥ() {}

            override fun createAllTables(db: androidx.sqlite.db.framework.u802_2) {
                // No column is declared NOT NULL, and IF NOT EXISTS lets this run again on an
                // existing file without error.
                db.㼼("CREATE TABLE IF NOT EXISTS `MijiaDevice` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `mac` TEXT, `name` TEXT, `lastSeen` INTEGER, `lastSaveTemp` INTEGER, `lastSaveBatt` INTEGER, `offsetTemp` REAL, `offsetHum` REAL, `gson` TEXT, `hidden` INTEGER, `devId` INTEGER)")
                db.㼼("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // This identity hash must stay identical to the first hash passed to
                // RoomOpenHelper below, or Room rejects the file when it opens. INSERT OR REPLACE
                // on the fixed id 42 keeps exactly one row.
                db.㼼("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c161ee56519f3a38423360187680a4c')")
            }

            override fun onCreate(db: androidx.sqlite.db.framework.u802_2) {
                val callbacks = this@AppDatabaseRoom_Impl.mCallbacks
                if (callbacks != null) {
                    for (i in 0 until callbacks.size) {
                        checkNotNull(this@AppDatabaseRoom_Impl.mCallbacks!![i])
                    }
                }
            }

            override fun onOpen(db: androidx.sqlite.db.framework.u802_2) {
                // The database is stored before the tracker and callbacks run, so both see the
                // opened connection.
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
        val helperConfiguration = SqlOpenHelper.Configuration(context, name, coroutineRoom, false, false)
        return configuration.sqliteOpenHelperFactory.create(helperConfiguration)
    }

    override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
        val returnMap = HashMap<Class<*>, List<Class<*>>>()
        // DeviceDao needs no type converters.
        returnMap.put(DeviceDao::class.java, emptyList())
        return returnMap
    }

    override fun clearAllTables() {
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `MijiaDevice`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            // The checkpoint sits in finally, so the WAL is flushed even when the delete throws.
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM")
            }
        }
    }
}
