/*
 * Declares the database operations on the ConfigInfo table: insert-or-replace, delete, a
 * newest-first list, the highest id, and lookups by id and by the isdefault flag.
 * insertDefaultConfig clears that flag on every row before inserting the given config with it set.
 */
package com.pelvafen.android.iwanvpn.ui.config.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.pelvafen.android.iwanvpn.ui.config.entity.ConfigInfo;

import java.util.List;

@Dao
public interface ConfigDao {
    //在Config数据表中插入一条数据
    // OnConflictStrategy.REPLACE表示有冲突时替换原来的数据
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertConfig(ConfigInfo config);

    //在Config数据表中删除一条数据
    @Delete
    void deleteConfig(ConfigInfo config);

    //查询ConfigInfo表中的所有数据，按id降序排列
    @Query("SELECT * FROM ConfigInfo order by id DESC")
    List<ConfigInfo> queryAllConfig();

    /**
     * Reads 0 when the query gives no row.
     */
    @Query("SELECT MAX(id) FROM ConfigInfo")
    int getMaxId();

    // Default
    default void insertDefaultConfig(final ConfigInfo config){
        this.clearDefaultConfig();
        config.isdefault = true;
        this.insertConfig(config);
    }

    @Query("UPDATE ConfigInfo Set isdefault = 0")
    void clearDefaultConfig();

    @Query("SELECT * FROM ConfigInfo WHERE isdefault = 1")
    ConfigInfo getDefaultConfig();

    @Query("SELECT * FROM ConfigInfo WHERE id = :id")
    ConfigInfo getConfigById(int id);
}
