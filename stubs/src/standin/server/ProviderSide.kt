// Stand-in for the BYOK providers (OpenAI-style /v1/models and /v1/chat/completions, Anthropic-style /v1/models
// and /v1/messages) and for the local OpenAI-compatible endpoint (/local/v1), answered by the plain stand-in model.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

internal class ProviderSide(private val o: Options, private val fail: Set<String>) {
    private val models = listOf("standin-fast", "standin-quality")

    fun install(s: HttpServer) = s.createContext("/") { ex ->
        val anthropic = ex.requestURI.path.endsWith("/messages") || ex.requestHeaders.containsKey("x-api-key")
        ex.serve({ code, m -> if (anthropic) anthropicError(code, m) else openAiError(code, m) }) { route(ex, anthropic) }
    }

    private fun openAiError(code: Int, m: String) = JsonObject().apply { add("error", JsonObject().apply {
        addProperty("message", m); addProperty("type", if (code == 401) "invalid_request_error" else "api_error") }) }
    private fun anthropicError(code: Int, m: String) = JsonObject().apply { addProperty("type", "error"); add("error", JsonObject().apply {
        addProperty("type", if (code == 401) "authentication_error" else if (code == 404) "not_found_error" else "api_error"); addProperty("message", m) }) }

    private fun route(ex: HttpExchange, anthropic: Boolean) {
        val path = ex.requestURI.path.trimEnd('/')
        val local = path.startsWith("/local/v1/")
        checkKey(ex, anthropic, local)
        val body = if (ex.requestMethod == "POST") ex.body() else JsonObject()
        failing(fail, path, body.get("stream")?.takeIf { it.isJsonPrimitive }?.asBoolean == true)
        when ("${ex.requestMethod} ${path.removePrefix("/local")}") {
            "GET /v1/models" -> ex.send(200, if (anthropic) JsonObject().apply {
                add("data", JsonArray().apply { models.forEach { m -> add(JsonObject().apply {
                    addProperty("type", "model"); addProperty("id", m); addProperty("display_name", m) }) } })
                addProperty("has_more", false)
            } else JsonObject().apply {
                // Model objects here have no created timestamp, which OpenAI's listing includes.
                addProperty("object", "list")
                add("data", JsonArray().apply { models.forEach { m -> add(JsonObject().apply {
                    addProperty("id", m); addProperty("object", "model"); addProperty("owned_by", "standin") }) } })
            })
            "POST /v1/chat/completions" -> openAiChat(ex, body, local)
            "POST /v1/messages" -> if (local) throw HttpError(404, "$path burada yok") else anthropicChat(ex, body)
            else -> throw HttpError(404, "${ex.requestMethod} $path burada yok")
        }
    }

    /** The started key: as a Bearer token, or x-api-key with anthropic-version; the local endpoint may be called without one. */
    private fun checkKey(ex: HttpExchange, anthropic: Boolean, local: Boolean) {
        val h = ex.requestHeaders
        val given = if (anthropic) h.getFirst("x-api-key") else h.getFirst("Authorization")?.removePrefix("Bearer ")
        if (local && given == null) return
        if (o.key.isNotEmpty() && given?.trim() != o.key) throw HttpError(401, if (given == null) "API anahtarı yok" else "API anahtarı geçersiz")
        if (anthropic && h.getFirst("anthropic-version") == null) throw HttpError(400, "anthropic-version başlığı gerekli")
    }

    private fun model(body: JsonObject, local: Boolean): String {
        val m = body.get("model")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        if (local) return m.ifBlank { "standin-local" }
        if (m !in models) throw HttpError(404, "model bulunamadı: $m")
        return m
    }

    private fun openAiChat(ex: HttpExchange, body: JsonObject, local: Boolean) {
        val model = model(body, local)
        val (system, turns) = Convert.openAi(body.getAsJsonArray("messages") ?: throw HttpError(400, "messages gerekli"))
        val a = Model.answer(system, turns, Convert.toolNames(body.getAsJsonArray("tools")), model)
        // Usage counts words and single punctuation marks, not the providers' tokenizers, so these
        // numbers differ from what a real API reports for the same text.
        val usage = Model.tokens(system, turns, a).let { (i, o) -> Convert.usage(i, o) }
        val id = "chatcmpl-" + Integer.toHexString(body.toString().hashCode())
        val finish = if (a.calls.isEmpty()) "stop" else "tool_calls"
        if (body.get("stream")?.asBoolean != true) {
            ex.send(200, JsonObject().apply {
                // The response has no created timestamp, which OpenAI's chat completion object
                // carries.
                addProperty("id", id); addProperty("object", "chat.completion"); addProperty("model", model)
                add("choices", JsonArray().apply { add(JsonObject().apply {
                    addProperty("index", 0); addProperty("finish_reason", finish)
                    add("message", JsonObject().apply {
                        addProperty("role", "assistant")
                        if (a.text.isEmpty()) add("content", JsonNull.INSTANCE) else addProperty("content", a.text)
                        if (a.calls.isNotEmpty()) add("tool_calls", Convert.openAiCalls(a.calls))
                    })
                }) })
                add("usage", usage)
            })
            return
        }
        val sse = Sse(ex)
        fun chunk(delta: JsonObject, fin: String? = null, extra: JsonObject.() -> Unit = {}) = sse.data(JsonObject().apply {
            addProperty("id", id); addProperty("object", "chat.completion.chunk"); addProperty("model", model)
            add("choices", JsonArray().apply { add(JsonObject().apply {
                addProperty("index", 0); add("delta", delta); if (fin == null) add("finish_reason", JsonNull.INSTANCE) else addProperty("finish_reason", fin) }) })
            extra()
        }.toString())
        chunk(JsonObject().apply { addProperty("role", "assistant"); addProperty("content", "") })
        for (p in pieces(a.text)) { chunk(JsonObject().apply { addProperty("content", p) }); pause() }
        a.calls.forEachIndexed { i, c ->
            chunk(JsonObject().apply { add("tool_calls", JsonArray().apply { add(JsonObject().apply {
                addProperty("index", i); addProperty("id", c.id); addProperty("type", "function")
                add("function", JsonObject().apply { addProperty("name", c.name); addProperty("arguments", "") }) }) }) })
            for (p in c.args.chunked(16)) chunk(JsonObject().apply { add("tool_calls", JsonArray().apply { add(JsonObject().apply {
                addProperty("index", i); add("function", JsonObject().apply { addProperty("arguments", p) }) }) }) })
        }
        chunk(JsonObject(), finish)
        // Usage only when asked for, in a last chunk with no choices.
        if (body.getAsJsonObject("stream_options")?.get("include_usage")?.asBoolean == true) chunk(JsonObject()) { add("choices", JsonArray()); add("usage", usage) }
        sse.data("[DONE]")
    }

    private fun anthropicChat(ex: HttpExchange, body: JsonObject) {
        val model = model(body, false)
        // max_tokens is only required to be present. The answer is never cut to it, and
        // stop_reason is never max_tokens, unlike the Anthropic API.
        if (body.get("max_tokens")?.takeIf { it.isJsonPrimitive } == null) throw HttpError(400, "max_tokens gerekli")
        val (system, turns) = Convert.anthropic(body)
        val tools = body.getAsJsonArray("tools")?.mapNotNull { it.asJsonObject.get("name")?.asString }?.toSet() ?: emptySet()
        val a = Model.answer(system, turns, tools, model)
        val (inTok, outTok) = Model.tokens(system, turns, a)
        val id = "msg_" + Integer.toHexString(body.toString().hashCode())
        val stop = if (a.calls.isEmpty()) "end_turn" else "tool_use"
        fun use(c: ToolCall) = JsonObject().apply { addProperty("type", "tool_use"); addProperty("id", "toolu_" + c.id.removePrefix("call_")); addProperty("name", c.name) }
        fun usage(i: Int, out: Int) = JsonObject().apply { addProperty("input_tokens", i); addProperty("output_tokens", out) }
        if (body.get("stream")?.asBoolean != true) {
            ex.send(200, JsonObject().apply {
                addProperty("id", id); addProperty("type", "message"); addProperty("role", "assistant"); addProperty("model", model)
                add("content", JsonArray().apply {
                    if (a.text.isNotEmpty()) add(JsonObject().apply { addProperty("type", "text"); addProperty("text", a.text) })
                    a.calls.forEach { c -> add(use(c).apply { add("input", JsonParser.parseString(c.args)) }) }
                })
                addProperty("stop_reason", stop); add("usage", usage(inTok, outTok))
            })
            return
        }
        val sse = Sse(ex)
        fun ev(type: String, fill: JsonObject.() -> Unit) = sse.data(JsonObject().apply { addProperty("type", type); fill() }.toString(), type)
        // No ping events are sent between events, although Anthropic's stream may include them.
        ev("message_start") { add("message", JsonObject().apply {
            addProperty("id", id); addProperty("type", "message"); addProperty("role", "assistant"); addProperty("model", model)
            add("content", JsonArray()); add("stop_reason", JsonNull.INSTANCE); add("usage", usage(inTok, 1)) }) }
        var idx = 0
        fun block(start: JsonObject, deltas: List<JsonObject>) {
            val i = idx++
            ev("content_block_start") { addProperty("index", i); add("content_block", start) }
            for (d in deltas) { ev("content_block_delta") { addProperty("index", i); add("delta", d) }; pause() }
            ev("content_block_stop") { addProperty("index", i) }
        }
        if (a.text.isNotEmpty()) block(JsonObject().apply { addProperty("type", "text"); addProperty("text", "") },
            pieces(a.text).map { p -> JsonObject().apply { addProperty("type", "text_delta"); addProperty("text", p) } })
        for (c in a.calls) block(use(c).apply { add("input", JsonObject()) },
            c.args.chunked(16).map { p -> JsonObject().apply { addProperty("type", "input_json_delta"); addProperty("partial_json", p) } })
        ev("message_delta") { add("delta", JsonObject().apply { addProperty("stop_reason", stop); add("stop_sequence", JsonNull.INSTANCE) })
            add("usage", JsonObject().apply { addProperty("output_tokens", outTok) }) }
        ev("message_stop") {}
    }
}

/** Protocol shapes to and from the model's turns. */
internal object Convert {
    private fun text(c: JsonElement?, images: MutableList<String>? = null): String = when {
        c == null || c.isJsonNull -> ""
        c.isJsonPrimitive -> c.asString
        c.isJsonArray -> c.asJsonArray.mapNotNull { p ->
            val o = if (p.isJsonObject) p.asJsonObject else return@mapNotNull if (p.isJsonPrimitive) p.asString else null
            when (o.get("type")?.asString) {
                "image_url" -> { o.getAsJsonObject("image_url")?.get("url")?.asString?.let { images?.add(it) }; null }
                "image" -> { o.getAsJsonObject("source")?.get("data")?.asString?.let { images?.add(it) }; null }
                else -> o.get("text")?.takeIf { it.isJsonPrimitive }?.asString
            }
        }.joinToString("\n")
        else -> ""
    }

    /** OpenAI chat messages (also the cloud's): system text apart, tool results named after their call. */
    fun openAi(msgs: JsonArray): Pair<String, List<Turn>> {
        val sys = StringBuilder(); val turns = ArrayList<Turn>(); val names = HashMap<String, String>()
        for (e in msgs) {
            val m = e.takeIf { it.isJsonObject }?.asJsonObject ?: throw HttpError(400, "messages nesnelerden oluşmalı")
            val images = ArrayList<String>()
            val t = text(m.get("content"), images)
            when (m.get("role")?.asString) {
                "system", "developer" -> sys.append(t).append('\n')
                "assistant" -> {
                    m.getAsJsonArray("tool_calls")?.forEach { c -> val co = c.asJsonObject
                        names[co.get("id")?.asString ?: ""] = co.getAsJsonObject("function")?.get("name")?.asString ?: "" }
                    turns += Turn("assistant", t)
                }
                "tool" -> turns += Turn("tool", t, tool = names[m.get("tool_call_id")?.asString ?: ""] ?: "")
                else -> turns += Turn("user", t, images)
            }
        }
        return sys.toString() to turns
    }

    /** Anthropic messages: tool_result blocks become tool turns, the rest of a user turn its text and images. */
    fun anthropic(body: JsonObject): Pair<String, List<Turn>> {
        val turns = ArrayList<Turn>(); val names = HashMap<String, String>()
        for (e in body.getAsJsonArray("messages") ?: throw HttpError(400, "messages gerekli")) {
            val m = e.asJsonObject; val c = m.get("content")
            val blocks = if (c != null && c.isJsonArray) c.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject } else emptyList()
            blocks.filter { it.get("type")?.asString == "tool_use" }.forEach { names[it.get("id")?.asString ?: ""] = it.get("name")?.asString ?: "" }
            blocks.filter { it.get("type")?.asString == "tool_result" }.forEach {
                turns += Turn("tool", text(it.get("content")), tool = names[it.get("tool_use_id")?.asString ?: ""] ?: "") }
            val images = ArrayList<String>()
            val rest = if (c != null && c.isJsonArray) JsonArray().apply { blocks.filter { it.get("type")?.asString in setOf("text", "image") }.forEach { add(it) } } else c
            val t = text(rest, images)
            if (t.isNotEmpty() || images.isNotEmpty() || blocks.isEmpty()) turns += Turn(if (m.get("role")?.asString == "assistant") "assistant" else "user", t, images)
        }
        return text(body.get("system")) to turns
    }

    fun toolNames(tools: JsonArray?) = tools?.mapNotNull { it.asJsonObject.getAsJsonObject("function")?.get("name")?.asString }?.toSet() ?: emptySet()

    fun openAiCalls(calls: List<ToolCall>) = JsonArray().apply { calls.forEach { c -> add(JsonObject().apply {
        addProperty("id", c.id); addProperty("type", "function")
        add("function", JsonObject().apply { addProperty("name", c.name); addProperty("arguments", c.args) }) }) } }

    fun usage(prompt: Int, completion: Int) = JsonObject().apply {
        addProperty("prompt_tokens", prompt); addProperty("completion_tokens", completion); addProperty("total_tokens", prompt + completion) }
}
