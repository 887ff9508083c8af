/*
 * Room DAO for the user_info table, offering insert-or-replace, lookup and delete, each keyed by
 * uuid and each a suspend call.
 */
package com.example.danmaku.app.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserInfoDao {
    // 同一 uuid 再次登录时覆盖旧记录
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUserInfo(userInfo: UserInfo)

    /**
     * Returns null when no row has that uuid.
     */
    @Query("SELECT * FROM user_info WHERE uuid = :uuid")
    suspend fun getUserInfo(uuid: String): UserInfo?

    @Query("DELETE FROM user_info WHERE uuid = :uuid")
    suspend fun deleteUserInfo(uuid: String)
}
