/*
 * Registration reply; message and token are nullable and may be absent.
 */
package com.example.danmaku.app.data.model

data class EmailRegisterAutoResponse(
    val code: Int,
    val message: String? = null,
    val token: String? = null
)
