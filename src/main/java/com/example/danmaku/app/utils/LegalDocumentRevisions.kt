package com.example.danmaku.app.utils

/**
 * 隐私政策与用户协议的修订版本号。
 */
object LegalDocumentRevisions {
    /** 隐私政策版本 */
    const val PRIVACY_POLICY = 1

    /** 用户使用协议版本 */
    const val USER_AGREEMENT = 1
}
