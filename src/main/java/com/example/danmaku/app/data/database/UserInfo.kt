package com.example.danmaku.app.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地缓存的用户信息（Room 表 user_info），字段顺序与 UserInfoRepository.convertToUserInfo 一致
 */
@Entity(tableName = "user_info")
data class UserInfo(
    @PrimaryKey val uuid: String,
    val username: String,
    val checkinNumber: Int,
    val checkinLastMonth: Int,
    val checkinMonth: Int,
    val checkinToday: Boolean,
    val nickname: String,
    val registrationTime: String?,
    val birthday: String,
    val volume: Int,
    val mouseSensitivity: Int,
    val icon: String,
    val cumulativeDuration: Long,
    val introduce: String,
    val integral: Int,
    val cota: Int = 0,
    val isSetPwd: Int
)
