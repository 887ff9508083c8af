/*
 * Provides one process-wide Room database file named danmaku_db that holds only the user_info
 * table. getDatabase builds it lazily under a lock with the application context, and later calls
 * return the same instance.
 */
package com.example.danmaku.app.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * 应用的 Room 数据库（单例）
 */
@Database(entities = [UserInfo::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userInfoDao(): UserInfoDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "danmaku_db")
                    .build().also { INSTANCE = it }
            }
    }
}
