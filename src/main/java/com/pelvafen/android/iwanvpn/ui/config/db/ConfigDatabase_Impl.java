/*
 * Implements ConfigDatabase over SQLite for Room. createOpenHelper wires a RoomOpenHelper whose
 * delegate creates, drops, opens and validates the single ConfigInfo table, and the two identity
 * hashes let Room notice when the stored schema no longer matches. The invalidation tracker
 * watches ConfigInfo so observers learn of changes, clearAllTables empties it off the main thread,
 * and configDao hands out one DAO shared by all callers.
 */
package com.pelvafen.android.iwanvpn.ui.config.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.room.util.TableInfo.ForeignKey;
import androidx.room.util.TableInfo.Index;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;

import com.pelvafen.android.iwanvpn.ui.config.dao.ConfigDao;
import com.pelvafen.android.iwanvpn.ui.config.dao.ConfigDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ConfigDatabase_Impl extends ConfigDatabase {
  // Volatile so the double-checked creation in configDao publishes a fully built DAO to other
  // threads.
  private volatile ConfigDao _configDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 2 must match the @Database version; a file at an older version goes
    // through migrations and then onValidateSchema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Columns mirror the ConfigInfo fields; int and boolean fields are stored as INTEGER NOT
        // NULL, strings as nullable TEXT, and id is the primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ConfigInfo` (`id` INTEGER NOT NULL, `name` TEXT, `serverName` TEXT, `serverPort` INTEGER NOT NULL, `username` TEXT, `password` TEXT, `encrypted` INTEGER NOT NULL, `keepalive` INTEGER NOT NULL, `mtu` INTEGER NOT NULL, `isdefault` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity hash that RoomOpenHelper compares on later opens; a file
        // whose stored hash differs must be migrated or rejected.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '68a34a8d93c116dabebdf5b79418c788')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on destructive migration, and the registered callbacks are told after the table is
        // gone.
        _db.execSQL("DROP TABLE IF EXISTS `ConfigInfo`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called once, after createAllTables, for a newly created file.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker started before callbacks run, so a
        // callback can already query and be tracked.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Builds the expected table from the entity and compares it with what the file holds. Each
      // Column gives the name, type, NOT NULL flag, primary key position (1 for id, 0 otherwise)
      // and no default. For example, a version 1 file has no name or keepalive column, so unless
      // the migration adds both, with keepalive NOT NULL, the comparison fails and Room refuses to
      // open it.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsConfigInfo = new HashMap<String, TableInfo.Column>(10);
        _columnsConfigInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigInfo.put("serverName", new TableInfo.Column("serverName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigInfo.put("serverPort", new TableInfo.Column("serverPort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigInfo.put("username", new TableInfo.Column("username", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigInfo.put("password", new TableInfo.Column("password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigInfo.put("encrypted", new TableInfo.Column("encrypted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigInfo.put("keepalive", new TableInfo.Column("keepalive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigInfo.put("mtu", new TableInfo.Column("mtu", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigInfo.put("isdefault", new TableInfo.Column("isdefault", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConfigInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConfigInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConfigInfo = new TableInfo("ConfigInfo", _columnsConfigInfo, _foreignKeysConfigInfo, _indicesConfigInfo);
        final TableInfo _existingConfigInfo = TableInfo.read(_db, "ConfigInfo");
        if (! _infoConfigInfo.equals(_existingConfigInfo)) {
          // The message carries both the expected and the found table so a failed migration shows
          // which columns differ.
          return new RoomOpenHelper.ValidationResult(false, "ConfigInfo(com.pelvafen.android.iwanvpn.ui.config.entity.ConfigInfo).\n"
                  + " Expected:\n" + _infoConfigInfo + "\n"
                  + " Found:\n" + _existingConfigInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "68a34a8d93c116dabebdf5b79418c788", "0c1a3c1f2bd7ae8c3ee6e5d7a2f74f39");
    // The file name comes from the builder configuration, which is where the name given to
    // Room.databaseBuilder goes.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow or view tables exist, so only ConfigInfo itself is tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ConfigInfo");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ConfigInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The WAL checkpoint writes the deletion into the main file, and VACUUM then shrinks it;
      // VACUUM runs only outside a transaction because SQLite does not allow it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ConfigDao configDao() {
    // Double-checked locking: the common path returns without locking, and the lock guarantees
    // that only one DAO is ever created.
    if (_configDao != null) {
      return _configDao;
    } else {
      synchronized(this) {
        if(_configDao == null) {
          _configDao = new ConfigDao_Impl(this);
        }
        return _configDao;
      }
    }
  }
}
