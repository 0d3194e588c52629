package com.talrobex.mijiabt.data.db;

import android.content.Context;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

import common.Defaults;
import app.device.db.DeviceDao;
import migration.SchemaMigration;
import support.AdStyleable;

public abstract class AppDatabaseRoom extends RoomDatabase {

    public static AppDatabaseRoom INSTANCE = null;

    public abstract DeviceDao deviceDao();

    /**
     * Adds devId as a nullable column. Rows that already exist get NULL.
     */
    public static final SchemaMigration MIGRATION_1_2 = new SchemaMigration(1, 2) {
        @Override
        public final void migrate(final FrameworkSQLiteDatabase database) {
            database.execSQL("ALTER TABLE MijiaDevice ADD COLUMN devId INTEGER");
        }
    };

    public AppDatabaseRoom() {
        Object defaults = Defaults.INSTANCE;
    }

    /**
     * The class lock lets only one caller build the database. The application context keeps the
     * singleton from holding an Activity.
     */
    public static AppDatabaseRoom getInstance(Context context) {
        synchronized (AppDatabaseRoom.class) {
            if (INSTANCE == null) {
                RoomDatabase.Builder builder = AdStyleable.databaseBuilder(context.getApplicationContext(),
                        AppDatabaseRoom.class, "AppDb.db");
                builder.㼵 = 2;
                builder.ⲭ(MIGRATION_1_2);
                builder.㾉 = true;
                INSTANCE = (AppDatabaseRoom) builder.build();
            }
        }
        return INSTANCE;
    }
}
