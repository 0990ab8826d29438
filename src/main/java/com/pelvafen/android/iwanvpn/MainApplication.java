/*
 * Application subclass that publishes itself through a static instance and owns the Room
 * configuration database, along with public connection status and traffic fields shared across the
 * app.
 */
package com.pelvafen.android.iwanvpn;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.pelvafen.android.iwanvpn.ui.config.db.ConfigDatabase;

public class MainApplication extends Application {

    private ConfigDatabase configDatabase;
    /**
     * Set in onCreate, so getInstance returns null before the application is created.
     */
    private static MainApplication mApp;

    public boolean isConnected = false;
    public long connectedTime = 0;
    public float upRate = 0;
    public float downRate = 0;
    public long uplinkTraffic = 0;
    public long downlinkTraffic = 0;

    /**
     * volatile makes a write from one thread visible to reads on other threads; the other status
     * fields are plain.
     */
    public volatile boolean isConnecting = false;

    public static MainApplication getInstance() {
        return mApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;
        // allowMainThreadQueries lets Room queries run on the UI thread instead of throwing, and
        // MIGRATION_1_2 upgrades version 1 databases in place.
        configDatabase = Room.databaseBuilder(getApplicationContext(),
                        ConfigDatabase.class, "ConfigDatabase")
                .addMigrations(MIGRATION_1_2).allowMainThreadQueries().build();
    }

    public ConfigDatabase getConfigDatabase() {
        return configDatabase;
    }

    final static Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE ConfigInfo ADD COLUMN name TEXT");
            // DEFAULT 0 is needed because SQLite cannot add a NOT NULL column to a table that has
            // rows unless the column has a default.
            database.execSQL(
                    "ALTER TABLE ConfigInfo ADD COLUMN keepalive INTEGER NOT NULL DEFAULT 0");
        }
    };
}
