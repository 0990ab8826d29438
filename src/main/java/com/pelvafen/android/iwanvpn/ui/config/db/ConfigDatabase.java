/*
 * Room database holding the ConfigInfo table at schema version 2; configDao is the app's way into
 * it, and opening a version 1 file needs a migration such as MainApplication.MIGRATION_1_2.
 */
package com.pelvafen.android.iwanvpn.ui.config.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.pelvafen.android.iwanvpn.ui.config.dao.ConfigDao;
import com.pelvafen.android.iwanvpn.ui.config.entity.ConfigInfo;

@Database(entities = {ConfigInfo.class}, version = 2, exportSchema = false)
public abstract class ConfigDatabase extends RoomDatabase {
    public abstract ConfigDao configDao();
}
