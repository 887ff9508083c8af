package com.example.danmaku.network

/**
 * Header name and default value for the API language code.
 */
object ApiLanguage {
    const val HEADER_NAME = "lg"

    /**
     * Unlike HEADER_NAME, this is a function, so callers never inline the value.
     */
    fun defaultCode(): String = "en"
}
