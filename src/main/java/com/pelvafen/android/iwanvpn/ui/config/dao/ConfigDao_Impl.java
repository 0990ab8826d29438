/*
 * Carries out ConfigDao's operations on a RoomDatabase with prepared SQLite statements and
 * cursors. The constructor builds three reusable statement holders: insert-or-replace, delete by
 * id, and clearing the default flag. Each write method runs one of them inside its own
 * transaction, which commits only if no exception escapes. Each read method acquires a pooled
 * query, copies the matching rows into ConfigInfo objects column by column, then closes the cursor
 * and releases the query in a finally block. Booleans are written as 1 or 0 and read back as true
 * for any nonzero value.
 */
package com.pelvafen.android.iwanvpn.ui.config.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelvafen.android.iwanvpn.ui.config.entity.ConfigInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ConfigDao_Impl implements ConfigDao {
  /**
   * The database that runs every transaction, statement and query in this class.
   */
  private final RoomDatabase __db;

  /**
   * Holds the insert SQL and how to bind a ConfigInfo to it; insertConfig reuses it on each call.
   */
  private final EntityInsertionAdapter<ConfigInfo> __insertionAdapterOfConfigInfo;

  private final EntityDeletionOrUpdateAdapter<ConfigInfo> __deletionAdapterOfConfigInfo;

  /**
   * The statement has no parameters; clearDefaultConfig acquires it and releases it on each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearDefaultConfig;

  public ConfigDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConfigInfo = new EntityInsertionAdapter<ConfigInfo>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes 1 to 10 below. With OR REPLACE, an insert
        // that clashes with a stored row's unique key overwrites that row instead of failing.
        return "INSERT OR REPLACE INTO `ConfigInfo` (`id`,`name`,`serverName`,`serverPort`,`username`,`password`,`encrypted`,`keepalive`,`mtu`,`isdefault`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConfigInfo value) {
        // The caller's id is written as given.
        stmt.bindLong(1, value.id);
        // The nullable text fields bind SQL NULL when unset. serverPort and mtu are primitives and
        // are bound without a check.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.serverName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.serverName);
        }
        stmt.bindLong(4, value.serverPort);
        if (value.username == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.username);
        }
        if (value.password == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.password);
        }
        final int _tmp;
        // A true flag is stored as 1 and a false flag as 0.
        _tmp = value.encrypted ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = value.keepalive ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        stmt.bindLong(9, value.mtu);
        final int _tmp_2;
        _tmp_2 = value.isdefault ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
      }
    };
    this.__deletionAdapterOfConfigInfo = new EntityDeletionOrUpdateAdapter<ConfigInfo>(__db) {
      @Override
      public String createQuery() {
        // Only id is matched, so the other fields of the passed object do not affect which row is
        // deleted.
        return "DELETE FROM `ConfigInfo` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConfigInfo value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfClearDefaultConfig = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ConfigInfo Set isdefault = 0";
        return _query;
      }
    };
  }

  @Override
  public void insertConfig(final ConfigInfo config) {
    // Fails fast when called from inside a suspending transaction, which this blocking call cannot
    // join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfConfigInfo.insert(config);
      // Marks the transaction for commit; endTransaction rolls back any work that was not marked.
      __db.setTransactionSuccessful();
    } finally {
      // The finally block ends the transaction even when the insert throws, and in that case the
      // insert is rolled back.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteConfig(final ConfigInfo config) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A config whose id matches no row deletes nothing and does not fail.
      __deletionAdapterOfConfigInfo.handle(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertDefaultConfig(final ConfigInfo config) {
    // One outer transaction covers both the clear and the insert, so they commit or roll back
    // together. The inner transactions started by clearDefaultConfig and insertConfig nest inside
    // it.
    __db.beginTransaction();
    try {
      // Runs the interface's default body: clear every flag, set this config's flag, then insert
      // it.
      ConfigDao.super.insertDefaultConfig(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearDefaultConfig() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is handed back with release in the finally block after the transaction
    // ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearDefaultConfig.acquire();
    __db.beginTransaction();
    try {
      // Updates every row; the count of changed rows is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearDefaultConfig.release(_stmt);
    }
  }

  @Override
  public List<ConfigInfo> queryAllConfig() {
    final String _sql = "SELECT * FROM ConfigInfo order by id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow throws
      // if a column is missing.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfServerName = CursorUtil.getColumnIndexOrThrow(_cursor, "serverName");
      final int _cursorIndexOfServerPort = CursorUtil.getColumnIndexOrThrow(_cursor, "serverPort");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
      final int _cursorIndexOfKeepalive = CursorUtil.getColumnIndexOrThrow(_cursor, "keepalive");
      final int _cursorIndexOfMtu = CursorUtil.getColumnIndexOrThrow(_cursor, "mtu");
      final int _cursorIndexOfIsdefault = CursorUtil.getColumnIndexOrThrow(_cursor, "isdefault");
      // The list is sized to the cursor's row count in advance.
      final List<ConfigInfo> _result = new ArrayList<ConfigInfo>(_cursor.getCount());
      // Rows arrive in descending id order, so stored ids 3, 1 and 2 come back as 3, 2, 1.
      while (_cursor.moveToNext()) {
        final ConfigInfo _item;
        _item = new ConfigInfo();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // getString gives null for a NULL column, which matches how null text fields were bound on
        // insert.
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.serverName = _cursor.getString(_cursorIndexOfServerName);
        _item.serverPort = _cursor.getInt(_cursorIndexOfServerPort);
        _item.username = _cursor.getString(_cursorIndexOfUsername);
        _item.password = _cursor.getString(_cursorIndexOfPassword);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEncrypted);
        // Any nonzero stored value reads as true.
        _item.encrypted = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfKeepalive);
        _item.keepalive = _tmp_1 != 0;
        _item.mtu = _cursor.getInt(_cursorIndexOfMtu);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsdefault);
        _item.isdefault = _tmp_2 != 0;
        _result.add(_item);
      }
      // An empty table gives an empty list, not null.
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed and the query released on every path, including exceptions.
      _statement.release();
    }
  }

  @Override
  public int getMaxId() {
    final String _sql = "SELECT MAX(id) FROM ConfigInfo";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // With no row in the result, 0 is returned.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ConfigInfo getDefaultConfig() {
    final String _sql = "SELECT * FROM ConfigInfo WHERE isdefault = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfServerName = CursorUtil.getColumnIndexOrThrow(_cursor, "serverName");
      final int _cursorIndexOfServerPort = CursorUtil.getColumnIndexOrThrow(_cursor, "serverPort");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
      final int _cursorIndexOfKeepalive = CursorUtil.getColumnIndexOrThrow(_cursor, "keepalive");
      final int _cursorIndexOfMtu = CursorUtil.getColumnIndexOrThrow(_cursor, "mtu");
      final int _cursorIndexOfIsdefault = CursorUtil.getColumnIndexOrThrow(_cursor, "isdefault");
      final ConfigInfo _result;
      // Only the first row is read. If several rows have isdefault 1, the one SQLite returns first
      // is used, and with none the method returns null.
      if (_cursor.moveToFirst()) {
        _result = new ConfigInfo();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.serverName = _cursor.getString(_cursorIndexOfServerName);
        _result.serverPort = _cursor.getInt(_cursorIndexOfServerPort);
        _result.username = _cursor.getString(_cursorIndexOfUsername);
        _result.password = _cursor.getString(_cursorIndexOfPassword);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEncrypted);
        _result.encrypted = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfKeepalive);
        _result.keepalive = _tmp_1 != 0;
        _result.mtu = _cursor.getInt(_cursorIndexOfMtu);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsdefault);
        _result.isdefault = _tmp_2 != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ConfigInfo getConfigById(final int id) {
    final String _sql = "SELECT * FROM ConfigInfo WHERE id = ?";
    // One bind argument; bind indexes start at 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfServerName = CursorUtil.getColumnIndexOrThrow(_cursor, "serverName");
      final int _cursorIndexOfServerPort = CursorUtil.getColumnIndexOrThrow(_cursor, "serverPort");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
      final int _cursorIndexOfKeepalive = CursorUtil.getColumnIndexOrThrow(_cursor, "keepalive");
      final int _cursorIndexOfMtu = CursorUtil.getColumnIndexOrThrow(_cursor, "mtu");
      final int _cursorIndexOfIsdefault = CursorUtil.getColumnIndexOrThrow(_cursor, "isdefault");
      final ConfigInfo _result;
      // When no row has the id, the method returns null instead of throwing.
      if (_cursor.moveToFirst()) {
        _result = new ConfigInfo();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.serverName = _cursor.getString(_cursorIndexOfServerName);
        _result.serverPort = _cursor.getInt(_cursorIndexOfServerPort);
        _result.username = _cursor.getString(_cursorIndexOfUsername);
        _result.password = _cursor.getString(_cursorIndexOfPassword);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEncrypted);
        _result.encrypted = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfKeepalive);
        _result.keepalive = _tmp_1 != 0;
        _result.mtu = _cursor.getInt(_cursorIndexOfMtu);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsdefault);
        _result.isdefault = _tmp_2 != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
