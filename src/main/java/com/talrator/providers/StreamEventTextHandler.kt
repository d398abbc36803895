/*
 * Parses each typed stream event, appending text deltas to the shared builder and onDelta and
 * recording the model name in used. Tool calls are gathered in acc by block index.
 */
package com.talrator.providers

import com.google.gson.JsonParser

import java.util.TreeMap

import kotlin.jvm.internal.Ref

internal class StreamEventTextHandler(
    private val acc: TreeMap<Int, Byok.ToolAcc>,
    private val used: Ref.ObjectRef<String>,
    private val text: StringBuilder,
    private val onDelta: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(d: String) {
        // Unparseable payloads are ignored instead of ending the stream.
        val ev = try { JsonParser.parseString(d).asJsonObject } catch (e: Exception) { return }
        // Error events end the stream by throwing, and unknown event types fall through silently.
        when (ev.get("type")?.asString) {
            "message_start" -> ev.getAsJsonObject("message")?.get("model")?.asString?.let { used.element = it }
            "error" -> throw RuntimeException("HTTP 500: " + (ev.getAsJsonObject("error")?.get("message")?.asString ?: "akış hatası"))
            "content_block_delta" -> {
                val dl = ev.getAsJsonObject("delta") ?: return
                // Argument fragments reach acc only if a tool_use start already registered that
                // index, and are otherwise dropped.
                when (dl.get("type")?.asString) {
                    "text_delta" -> dl.get("text")?.asString?.takeIf { it.isNotEmpty() }?.let { text.append(it); onDelta(it) }
                    "input_json_delta" -> acc[ev.get("index").asInt]?.args?.append(dl.get("partial_json")?.asString ?: "")
                }
            }
            "content_block_start" -> {
                val cb = ev.getAsJsonObject("content_block") ?: return
                if (cb.get("type")?.asString == "tool_use") acc[ev.get("index").asInt] = Byok.ToolAcc(
                    cb.get("id")?.asString ?: "",
                    cb.get("name")?.asString ?: ""
                )
            }
        }
    }
}
