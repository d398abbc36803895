/*
 * Talks JSON-RPC to a tool server, either through a child process (one JSON object per line over
 * stdin/stdout) or through HTTP POSTs. start performs the handshake in order: initialize, then the
 * initialized notification, then tools/list, which fills tools. call wraps tools/call and flattens
 * the reply to text. In process mode, request registers a future in pending, send writes the line,
 * and the readOutput thread completes that future when a reply with the same id arrives. In HTTP
 * mode, request blocks on httpRpc, and the session id returned by the server is sent back on later
 * posts.
 */
package com.talrator.ui

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * MCP (Model Context Protocol) istemcisi — araç protokolüyle konuşur:
 * `initialize` → `tools/list` → `tools/call`.
 * stdio = satır-başı JSON-RPC (varsayılan); http = POST JSON-RPC, SSE yanıt akışı,
 * Mcp-Session-Id başlığı (Streamable HTTP).
 */
class McpServer(
    val name: String,
    private val cmd: List<String>,                 // stdio için
    private val env: Map<String, String>,
    private val cwd: File?,
    private val url: String? = null,               // http transport uç noktası
    private val headers: Map<String, String> = emptyMap()
) {
    /**
     * proc and out are set only in process mode by start and cleared by stop; send fails while out
     * is null.
     */
    private var proc: Process? = null
    private var out: OutputStreamWriter? = null
    /**
     * Written by httpRpc from any response carrying the header, so the latest value is sent on
     * every later POST.
     */
    @Volatile private var sessionId: String? = null
    /**
     * Shared by both transports and starts at 1; notifications carry no id.
     */
    private val ids = AtomicInteger(1)
    /**
     * An entry leaves either when readOutput sees its reply or when request fails or times out, so
     * a late reply finds nothing and is dropped.
     */
    private val pending = ConcurrentHashMap<Int, CompletableFuture<JsonObject>>()
    val tools = mutableListOf<JsonObject>()
    /**
     * Holds the error JSON or the exception message, cut to 160 characters, when start returns
     * false.
     */
    @Volatile var error: String? = null

    /** Streamable HTTP: tek POST → yanıtı JSON veya text/event-stream olabilir. */
    private fun httpRpc(msg: JsonObject, timeoutMs: Int): JsonObject? {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = 15000
        c.readTimeout = timeoutMs
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Accept", "application/json, text/event-stream")
        c.setRequestProperty("MCP-Protocol-Version", "2025-06-18")
        // Configured headers are applied after the defaults, so a same-named header replaces the
        // default value.
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        sessionId?.let { c.setRequestProperty("Mcp-Session-Id", it) }
        c.outputStream.use { it.write(msg.toString().toByteArray(Charsets.UTF_8)) }
        val st = c.responseCode
        c.getHeaderField("Mcp-Session-Id")?.let { sessionId = it }
        // Auth failures are rejected before the body is read, with instructions to supply a bearer
        // token through headers.
        if (st == 401 || st == 403) throw RuntimeException(
            "HTTP $st: yetki gerekli. OAuth desteklenmiyor; sunucunun verdiği erişim token'ını yapılandırmadaki headers içine Authorization: Bearer … olarak ekle.")
        // errorStream can be null, so the code falls back to inputStream.
        val body = (if (st < 400) c.inputStream else c.errorStream ?: c.inputStream)
            .bufferedReader().readText()
        if (st >= 400) throw RuntimeException("HTTP $st: ${body.take(200)}")
        // 202 and blank bodies yield null, which request turns into an empty object with neither
        // result nor error.
        if (st == 202) return null
        if (body.isBlank()) return null
        val ct = c.contentType ?: ""
        // The whole stream is buffered, then scanned: for request id 3, an event without an id is
        // skipped and the first data line with id 3 and a result or error is returned. Unparseable
        // data lines are ignored.
        if (ct.contains("text/event-stream")) {
            // Notifications have no id, so idWant is null and only an id-less result or error
            // would match.
            val idWant = msg.get("id")?.takeIf { it.isJsonPrimitive }?.asInt
            body.lines().forEach { line ->
                if (line.startsWith("data:")) {
                    val m = try { JsonParser.parseString(line.substring(5).trim()).asJsonObject } catch (_: Exception) { return@forEach }
                    val id = m.get("id")?.takeIf { it.isJsonPrimitive }?.asInt
                    if (id == idWant && (m.has("result") || m.has("error"))) return m
                }
            }
            throw RuntimeException("sunucu yanıtı akışta bulunamadı")
        }
        return JsonParser.parseString(body).asJsonObject
    }

    fun start(): Boolean {
        return try {
            // The HTTP path starts no process; any thrown error lands in the catch below.
            if (url != null) {
                val init = request("initialize", JsonObject().apply {
                    addProperty("protocolVersion", "2025-06-18")
                    add("capabilities", JsonObject())
                    add("clientInfo", JsonObject().apply { addProperty("name", "Apex"); addProperty("version", "2.1") })
                }, 30_000)
                if (init.has("error")) { error = init.get("error").toString().take(160); return false }
                notify("notifications/initialized")
                request("tools/list", JsonObject(), 30_000)
                    .getAsJsonObject("result")?.getAsJsonArray("tools")?.forEach { tools.add(it.asJsonObject) }
                return true
            }
            val pb = ProcessBuilder(cmd)
            // A cwd that is not an existing directory is ignored, and the child inherits the
            // current directory.
            if (cwd != null && cwd.isDirectory) pb.directory(cwd)
            pb.environment().putAll(env)
            // stderr is discarded so an unread pipe cannot fill up and stall the child.
            pb.redirectError(ProcessBuilder.Redirect.DISCARD)
            val p = pb.start()
            proc = p
            out = OutputStreamWriter(p.outputStream, Charsets.UTF_8)
            // The reader must run before the first request, or initialize's future would never
            // complete. It is a daemon thread, so it does not keep the JVM alive.
            Thread { readOutput(p) }.apply { isDaemon = true }.start()
            val init = request("initialize", JsonObject().apply {
                addProperty("protocolVersion", "2025-06-18")
                add("capabilities", JsonObject())
                add("clientInfo", JsonObject().apply { addProperty("name", "Apex"); addProperty("version", "2.1") })
            }, 20_000)
            if (init.has("error")) {
                error = init.get("error").toString().take(160); stop(); return false
            }
            notify("notifications/initialized")
            val list = request("tools/list", JsonObject(), 20_000)
            list.getAsJsonObject("result")?.getAsJsonArray("tools")
                ?.forEach { tools.add(it.asJsonObject) }
            true
        } catch (e: Exception) {
            // Timeouts, I/O errors and process-start failures all end here, recording the message
            // and stopping the process.
            error = (e.message ?: e.javaClass.simpleName).take(160); stop(); false
        }
    }

    private fun send(o: JsonObject) {
        val w = out ?: throw IllegalStateException("sunucu çalışmıyor")
        // Locking the writer keeps concurrent requests from interleaving, and the trailing newline
        // is the message framing.
        synchronized(w) { w.write(o.toString() + "\n"); w.flush() }
    }

    private fun notify(method: String) {
        // Failures of HTTP notifications are swallowed, since no reply is expected.
        if (url != null) { try { httpRpc(JsonObject().apply { addProperty("jsonrpc", "2.0"); addProperty("method", method) }, 10000) } catch (_: Exception) {}; return }
        send(JsonObject().apply {
            addProperty("jsonrpc", "2.0"); addProperty("method", method)
        })
    }

    fun request(method: String, params: JsonObject, timeoutMs: Long): JsonObject {
        val id = ids.getAndIncrement()
        if (url != null) {
            return httpRpc(JsonObject().apply { addProperty("jsonrpc", "2.0"); addProperty("id", id); addProperty("method", method); add("params", params) }, timeoutMs.toInt()) ?: JsonObject()
        }
        val fut = CompletableFuture<JsonObject>()
        // The future is registered before sending, so a fast reply always finds its entry.
        pending[id] = fut
        send(JsonObject().apply {
            addProperty("jsonrpc", "2.0"); addProperty("id", id)
            addProperty("method", method); add("params", params)
        })
        return try {
            // A timeout throws TimeoutException, which removes the entry and rethrows to the
            // caller.
            fut.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            pending.remove(id); throw e
        }
    }

    /** Bir aracı çağır; içerik bloklarını düz metne indir. */
    fun call(tool: String, args: JsonObject): String {
        val r = request("tools/call", JsonObject().apply {
            addProperty("name", tool); add("arguments", args)
        }, 180_000)
        // A JSON-RPC error becomes a returned string, while transport exceptions still propagate.
        if (r.has("error")) return "MCP hatası: ${r.get("error").toString().take(500)}"
        val res = r.getAsJsonObject("result") ?: return "(boş yanıt)"
        val sb = StringBuilder()
        res.getAsJsonArray("content")?.forEach { b ->
            val o = b.asJsonObject
            // Text blocks are kept, images become a placeholder with their MIME type, and other
            // block types appear as raw JSON cut to 500 characters.
            when (o.get("type")?.asString) {
                "text" -> sb.append(o.get("text")?.asString ?: "").append('\n')
                "image" -> sb.append("[görsel: ").append(o.get("mimeType")?.asString ?: "image").append("]\n")
                else -> sb.append(o.toString().take(500)).append('\n')
            }
        }
        // With no usable blocks, the raw result, up to 2000 characters, is returned instead. The
        // final text is capped at 8000 characters, with the error prefix added outside that cap.
        val text = sb.toString().trim().ifEmpty { res.toString().take(2000) }
        val isErr = res.get("isError")?.asBoolean == true
        return (if (isErr) "MCP aracı hata döndürdü:\n" else "") + text.take(8000)
    }

    fun stop() {
        // Destroying the child ends its stdout, which ends the readOutput loop.
        try { proc?.destroy() } catch (_: Exception) {}
        proc = null; out = null
    }

    private fun readOutput(p: Process) {
        try {
            p.inputStream.bufferedReader().forEachLine { line ->
                val l = line.trim()
                // Non-JSON stdout lines are skipped, as are messages without a numeric id or
                // without a result or error, such as server-initiated requests.
                if (l.startsWith("{")) {
                    try {
                        val o = JsonParser.parseString(l).asJsonObject
                        val id = o.get("id")?.takeIf { it.isJsonPrimitive }?.asInt
                        if (id != null && (o.has("result") || o.has("error")))
                            pending.remove(id)?.complete(o)
                    } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {}
    }
}
