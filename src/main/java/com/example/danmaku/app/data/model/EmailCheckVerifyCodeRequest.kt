/*
 * Request body pairing an email with its emailed verification code to check.
 */
package com.example.danmaku.app.data.model

data class EmailCheckVerifyCodeRequest(
    val email: String,
    val email_code: String
)
