/*
 * Request body for changing a password by email, using the emailed code.
 */
package com.example.danmaku.app.data.model

data class EmailChangePasswordByEmailRequest(
    val email: String,
    val email_code: String,
    val new_password: String
)
