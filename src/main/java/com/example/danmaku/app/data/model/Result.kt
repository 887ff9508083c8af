package com.example.danmaku.app.data.model

/**
 * 仓库层通用结果：成功携带数据，失败携带异常。
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}
