/*
 * Registration request carrying email, its emailed code and chosen password.
 */
package com.example.danmaku.app.data.model

data class EmailRegisterRequest(
    val email: String,
    val email_code: String,
    val password: String
)
