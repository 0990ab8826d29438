/*
 * Checks two rules of the saved profiles: saving a default leaves only that profile marked
 * default, and a version 1 database file upgrades through MainApplication.MIGRATION_1_2 without
 * losing rows. The first test uses the application's own database; the second writes a version 1
 * file by hand and opens it with Room.
 */
package com.pelvafen.android.iwanvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;

import com.pelvafen.android.iwanvpn.ui.config.dao.ConfigDao;
import com.pelvafen.android.iwanvpn.ui.config.db.ConfigDatabase;
import com.pelvafen.android.iwanvpn.ui.config.entity.ConfigInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules the saved configs rest on: one default at a time, and version 1 files migrating. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDatabaseTest {

    /**
     * Every other field keeps its Java default, so isdefault is false, the numbers are 0 and the
     * strings null.
     */
    private static ConfigInfo config(int id, String server) {
        ConfigInfo c = new ConfigInfo();
        c.id = id;
        c.serverName = server;
        return c;
    }

    @Test
    public void onlyTheLastSavedDefaultIsDefault() {
        ConfigDao dao = MainApplication.getInstance().getConfigDatabase().configDao();
        // A fresh database gives 0 for the highest id and has no default profile.
        assertEquals(0, dao.getMaxId());
        assertNull(dao.getDefaultConfig());
        dao.insertDefaultConfig(config(1, "a"));
        dao.insertDefaultConfig(config(2, "b"));
        // Saving id 1 again replaces that row and makes it the default once more, which clears the
        // flag on id 2.
        dao.insertDefaultConfig(config(1, "a2"));
        assertEquals("a2", dao.getDefaultConfig().serverName);
        assertFalse(dao.getConfigById(2).isdefault);
        // Still two rows, because the second save of id 1 replaced its row instead of adding one.
        assertEquals(2, dao.queryAllConfig().size());
        assertEquals(2, dao.getMaxId());
    }

    @Test
    public void version1FileMigratesKeepingItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // The version 1 table has no name or keepalive column, so the migration must add both.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old.db"), null);
        v1.execSQL("CREATE TABLE ConfigInfo (id INTEGER NOT NULL, serverName TEXT, serverPort INTEGER NOT NULL, "
                + "username TEXT, password TEXT, encrypted INTEGER NOT NULL, mtu INTEGER NOT NULL, "
                + "isdefault INTEGER NOT NULL, PRIMARY KEY(id))");
        v1.execSQL("INSERT INTO ConfigInfo VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{7, "old.example.org", 4433, "eve", "pw", 1, 1400, 1});
        // Version 1 makes Room run MIGRATION_1_2 to reach version 2 before validating the schema.
        v1.setVersion(1);
        v1.close();

        ConfigDatabase db = Room.databaseBuilder(context, ConfigDatabase.class, "old.db")
                .addMigrations(MainApplication.MIGRATION_1_2).allowMainThreadQueries().build();
        List<ConfigInfo> rows = db.configDao().queryAllConfig();
        assertEquals(1, rows.size());
        assertEquals("old.example.org", rows.get(0).serverName);
        // The added columns come back as null and false for rows that existed before.
        assertNull(rows.get(0).name);
        assertFalse(rows.get(0).keepalive);
        // The row's isdefault and encrypted values of 1 survive the migration, so it is still
        // found as the default, with encryption on.
        assertTrue(db.configDao().getDefaultConfig().encrypted);
        db.close();
    }
}
