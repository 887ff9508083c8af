/*
 * Password-reset body; the verification code field is named code, not email_code.
 */
package com.example.danmaku.app.data.model

data class EmailResetPasswordRequest(
    val code: String,
    val email: String,
    val new_password: String
)
