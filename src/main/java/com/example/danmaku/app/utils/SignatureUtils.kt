/*
 * Hashes the first signing certificate of this package with MD5 or SHA1 and formats the result as
 * lowercase hex without separators.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import java.security.MessageDigest

/**
 * 应用签名摘要（QQ/微信开放平台配置用）：32 位 MD5、40 位 SHA1，小写十六进制无冒号
 */
object SignatureUtils {

    fun getMD5(context: Context): String? = digest(context, "MD5")

    fun getSHA1(context: Context): String? = digest(context, "SHA1")

    fun logSignatureInfo(context: Context, tag: String) {
        Log.d(tag, "包名: ${context.packageName}, 签名MD5: ${getMD5(context) ?: "获取失败"}, 签名SHA1: ${getSHA1(context) ?: "获取失败"}")
    }

    /**
     * Each byte becomes two hex digits, so MD5's 16 bytes give 32 characters and SHA1's 20 bytes
     * give 40. Any failure is logged and yields null.
     */
    private fun digest(context: Context, algorithm: String): String? = try {
        firstSignature(context)?.let { sig ->
            MessageDigest.getInstance(algorithm).digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    } catch (e: Exception) {
        Log.e("SignatureUtils", "获取签名 $algorithm 失败", e)
        null
    }

    private fun firstSignature(context: Context): Signature? {
        val pm = context.packageManager
        // API 28 added signingInfo; older versions read the deprecated signatures array.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
            // Only the first signer is hashed. A missing signingInfo or an empty array gives null.
            info?.apkContentsSigners?.firstOrNull()
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures?.firstOrNull()
        }
    }
}
