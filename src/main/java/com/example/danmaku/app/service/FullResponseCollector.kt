package com.example.danmaku.app.service

import kotlinx.coroutines.flow.FlowCollector

/**
 * Appends each emitted chunk to the optional response collector and to the full buffer.
 */
internal class FullResponseCollector(
    private val fullResponseCollector: StringBuilder?,
    private val fullBuffer: StringBuilder,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The optional collector may be null; fullBuffer always receives the chunk.
        fullResponseCollector?.append(value)
        fullBuffer.append(value)
    }
}
