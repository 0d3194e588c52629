/*
 * Room database for the device table behind DeviceDao, built once per process by getInstance.
 */
package com.talrobex.mijiabt.data.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.device.db.DeviceDao;

public abstract class AppDatabaseRoom extends RoomDatabase {

    public static AppDatabaseRoom INSTANCE = null;

    public abstract DeviceDao deviceDao();

    /**
     * Upgrades schema 1 to 2 by adding a nullable devId INTEGER column to MijiaDevice; existing
     * rows get NULL in it.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public final void migrate(final SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE MijiaDevice ADD COLUMN devId INTEGER");
        }
    };

    public AppDatabaseRoom() {
    }

    /**
     * Builds the database on the first call, under a class-level lock so that simultaneous first
     * calls create only one instance; later calls return that same instance. It uses the
     * application context so the singleton does not hold on to an Activity.
     */
    public static AppDatabaseRoom getInstance(Context context) {
        synchronized (AppDatabaseRoom.class) {
            if (INSTANCE == null) {
                RoomDatabase.Builder builder = Room.databaseBuilder(context.getApplicationContext(),
                        AppDatabaseRoom.class, "AppDb.db");
                // Uses TRUNCATE journaling. Because main-thread queries are allowed, DAO calls
                // made on the UI thread do not throw.
                builder.setJournalMode(RoomDatabase.JournalMode.TRUNCATE);
                builder.addMigrations(MIGRATION_1_2);
                builder.allowMainThreadQueries();
                INSTANCE = (AppDatabaseRoom) builder.build();
            }
        }
        return INSTANCE;
    }
}
