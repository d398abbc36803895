/*
 * Parses chat-completion style stream chunks, appending content to text, forwarding it to onDelta,
 * and merging tool call fragments into acc by index. The [DONE] sentinel and unparseable chunks
 * are skipped.
 */
package com.talrator.providers

import com.google.gson.JsonParser

import java.util.TreeMap

import kotlin.jvm.internal.Ref

internal class StreamChunkHandler(
    private val used: Ref.ObjectRef<String>,
    private val text: StringBuilder,
    private val onDelta: (String) -> Unit,
    private val acc: TreeMap<Int, Byok.ToolAcc>
) : (String) -> Unit {
    override fun invoke(d: String) {
        if (d == "[DONE]") return
        val ev = try { JsonParser.parseString(d).asJsonObject } catch (e: Exception) { return }
        // An error field aborts the stream, using its message when it is an object and its raw
        // JSON otherwise.
        ev.get("error")?.let { throw RuntimeException("HTTP 500: " + (if (it.isJsonObject) it.asJsonObject.get("message")?.asString ?: it.toString() else it.toString())) }
        ev.get("model")?.let { if (it.isJsonPrimitive) used.element = it.asString }
        // Only the first choice's delta is read, and chunks without one stop here.
        val dl = ev.getAsJsonArray("choices")?.takeIf { it.size() > 0 }?.get(0)?.asJsonObject?.getAsJsonObject("delta") ?: return
        dl.get("content")?.let { if (it.isJsonPrimitive) { val c = it.asString; if (c.isNotEmpty()) { text.append(c); onDelta(c) } } }
        dl.getAsJsonArray("tool_calls")?.forEach { el ->
            val tc = el.asJsonObject
            // A missing index defaults to 0, so unindexed fragments merge into one call.
            val i = tc.get("index")?.asInt ?: 0
            val a = acc.getOrPut(i) { Byok.ToolAcc() }
            tc.get("id")?.let { if (it.isJsonPrimitive) a.id = it.asString }
            tc.getAsJsonObject("function")?.let { f ->
                f.get("name")?.let { if (it.isJsonPrimitive) a.name += it.asString }
                f.get("arguments")?.let { if (it.isJsonPrimitive) a.args.append(it.asString) }
            }
        }
    }
}
