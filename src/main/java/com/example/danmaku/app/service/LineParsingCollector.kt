/*
 * Turns streamed chunks into parsed replies: each chunk goes to the optional full-response builder
 * and the shared line buffer, every newline-terminated line is parsed by the service and each
 * reply is posted via postDanmakuIfActive, and unterminated text may be cut early.
 */
package com.example.danmaku.app.service

import kotlinx.coroutines.flow.FlowCollector

internal class LineParsingCollector(
    private val fullResponseCollector: StringBuilder?,
    private val lineBuffer: StringBuilder,
    private val service: DanmakuService,
    private val onParsedReply: (String) -> Unit,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        fullResponseCollector?.append(value)
        lineBuffer.append(value)

        var bufferString = lineBuffer.toString()
        var newlineIndex = bufferString.indexOf('\n')
        while (newlineIndex >= 0) {
            val completeLine = bufferString.substring(0, newlineIndex)
            // The newline is deleted with the line, so the next indexOf finds the following line;
            // buffer "ab\ncd" becomes "cd".
            lineBuffer.delete(0, newlineIndex + 1)
            service.parseRepliesFromText(completeLine).forEach { reply ->
                service.postDanmakuIfActive {
                    onParsedReply(reply)
                }
            }
            bufferString = lineBuffer.toString()
            newlineIndex = bufferString.indexOf('\n')
        }

        if (newlineIndex < 0) {
            // A negative split index keeps the partial text buffered for later chunks; otherwise
            // text through that index is parsed and removed.
            val splitIndex = service.findEarlySplitIndex(bufferString)
            if (splitIndex >= 0) {
                val candidate = bufferString.substring(0, splitIndex + 1)
                lineBuffer.delete(0, splitIndex + 1)
                service.parseRepliesFromText(candidate).forEach { reply ->
                    service.postDanmakuIfActive {
                        onParsedReply(reply)
                    }
                }
            }
        }
    }
}
