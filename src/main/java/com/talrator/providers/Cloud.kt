/*
 * Sends chat, code-completion, image and model-list requests as JSON over HttpURLConnection,
 * choosing among a BYOK path, an optional loopback OpenAI-compatible endpoint and the configured
 * cloud server. chatRaw and chat try those backends in that order, and fall through only when the
 * matching fallback setting allows it. Cloud connections come from open, are read through readBody
 * or the SSE reader in streamChat, and are turned into a Reply by parseReply. Cancellation state
 * is shared across the whole object: track records the in-flight connection in active, finally
 * blocks clear it, and cancelled stays set until resetCancel, so callers must reset it before
 * starting a new request.
 */
package com.talrator.providers

import com.talrator.settings.AiAgentSettings
import com.talrator.ui.Secrets
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import java.net.HttpURLConnection
import java.net.URL

object Cloud {
    private val gson = Gson()
    /**
     * Common result of every backend. toolCalls is an empty array rather than null when no calls
     * came back, via is "cloud" or "local", and parseReply narrows data to "no", "yes", "varies"
     * or "unknown".
     */
    data class Reply(
        val text: String,
        val toolCalls: JsonArray,
        val model: String,
        val streamed: Boolean = false,
        val via: String = "cloud",
        val provider: String = "",
        val data: String = "unknown",
        val promptTokens: Int? = null,
        val completionTokens: Int? = null
    ) {
        /** This reply with the token figures of a usage object, where it has them: OpenAI-style
         *  prompt_tokens/completion_tokens or Anthropic-style input_tokens/output_tokens. */
        fun withUsage(u: JsonElement?): Reply {
            val o = u?.takeIf { it.isJsonObject }?.asJsonObject ?: return this
            fun n(a: String, b: String) = (o.get(a) ?: o.get(b))?.takeIf { it.isJsonPrimitive }?.asInt
            return copy(promptTokens = n("prompt_tokens", "input_tokens") ?: promptTokens,
                completionTokens = n("completion_tokens", "output_tokens") ?: completionTokens)
        }
    }
    data class GeneratedImage(val image: String, val prompt: String, val model: String, val ms: Long)
    /**
     * down keeps the server's raw objects, and caps maps a model name to its measured
     * milliseconds.
     */
    data class ModelsMeta(val models: List<String>, val down: List<JsonObject>, val imageGen: Boolean, val caps: Map<String, Long>)

    /** Akış isteğinin HTTP hata kodu (>= 400). */
    private class StreamHttpError(val code: Int, msg: String) : RuntimeException(msg)

    /**
     * Only one connection is held at a time, because each track call overwrites it, so cancel
     * disconnects just the most recently tracked request.
     */
    @Volatile private var active: HttpURLConnection? = null
    @Volatile private var cancelled = false
    /**
     * The flag is set before disconnecting, so a connection passed to track afterwards is also cut
     * at once. Nothing clears the flag except resetCancel.
     */
    fun cancel() { cancelled = true; try { active?.disconnect() } catch (_: Exception) {} }
    fun wasCancelled() = cancelled
    fun resetCancel() { cancelled = false }
    /** Dış çağıranlar (BYOK/yerel) bağlantıyı buradan kaydetsin ki cancel onu da kessin. */
    internal fun track(c: HttpURLConnection): HttpURLConnection { active = c; if (cancelled) try { c.disconnect() } catch (_: Exception) {}; return c }

    /**
     * Trailing slashes are trimmed from cloudUrl so a path starting with "/" joins cleanly. A
     * non-https base fails with IllegalArgumentException before any network access. The client
     * header carries the plugin version, or a fixed fallback string when the lookup yields null or
     * throws. The access-code header is sent only when it is non-blank, and it is trimmed.
     */
    private fun open(path: String, method: String): HttpURLConnection {
        val s = AiAgentSettings.instance
        val base = s.cloudUrl.trim().trimEnd('/')
        require(base.startsWith("https://")) {
            "Bulut adresi (Settings → Tools → Apex AI Code) https:// ile başlamalı."
        }
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 20000
        c.readTimeout = 90000
        c.setRequestProperty("Content-Type", "application/json")
        val ver = try {
            PluginManagerCore
                .getPlugin(PluginId.getId("com.talrator.apex"))
                ?.version
        } catch (_: Throwable) { null } ?: "9999"
        c.setRequestProperty("X-Client", "intellij/$ver")
        if (s.accessCode.isNotBlank()) c.setRequestProperty("X-Access-Code", s.accessCode.trim())
        return c
    }

    /**
     * Below 400 it reads inputStream. Otherwise it reads errorStream (or inputStream when that is
     * null) and throws a RuntimeException carrying the JSON "error" field, or "HTTP <code>" when
     * the body is not JSON or lacks that field.
     */
    private fun readBody(c: HttpURLConnection): String {
        val ok = c.responseCode < 400
        val text = (if (ok) c.inputStream else (c.errorStream ?: c.inputStream)).bufferedReader().readText()
        if (!ok) {
            val err = try { gson.fromJson(text, JsonObject::class.java).get("error")?.asString } catch (_: Exception) { null }
            throw RuntimeException(err ?: "HTTP ${c.responseCode}")
        }
        return text
    }

    /**
     * A reply is accepted only with non-blank text or at least one tool call, otherwise it throws
     * with the server's error. A missing or null provider is taken from the model before the first
     * '/': "vendor/m1" gives "vendor", and a model without '/' gives the whole name.
     */
    private fun parseReply(o: JsonObject): Reply {
        val calls = o.getAsJsonArray("tool_calls") ?: JsonArray()
        val text = o.get("text")?.takeUnless { it.isJsonNull }?.asString ?: ""
        if (text.isBlank() && calls.size() == 0) throw RuntimeException(o.get("error")?.asString ?: "Boş yanıt")
        val dm = o.get("data")?.takeUnless { it.isJsonNull }?.asString ?: "unknown"
        return Reply(
            text = text, toolCalls = calls,
            model = o.get("model")?.asString ?: "",
            via = "cloud",
            provider = o.get("provider")?.takeUnless { it.isJsonNull }?.asString
                ?: (o.get("model")?.asString ?: "").substringBefore('/'),
            data = if (dm in setOf("no", "yes", "varies")) dm else "unknown"
        ).withUsage(o.get("usage"))
    }

    /**
     * SSE akışı — parçalar ("d") geldikçe onDelta çağrılır; son yanıt "done"
     * olayıyla gelir. HTTP >= 400 StreamHttpError olarak fırlatılır.
     */
    private fun streamChat(body: JsonObject, onDelta: (String) -> Unit, onFirst: () -> Unit): Reply {
        // Tracked so cancel can break the stream. The lowered readTimeout bounds the silence
        // between events, not the total response time.
        val c = track(open("/v1/chat", "POST"))
        c.setRequestProperty("Accept", "text/event-stream")
        c.readTimeout = 45000 // parça aralığı
        try {
            c.doOutput = true
            c.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(Secrets.redactJson(gson.toJson(body))) }
            val code = c.responseCode
            if (code >= 400) {
                val txt = (c.errorStream ?: c.inputStream).bufferedReader().readText()
                val err = try {
                    gson.fromJson(txt, JsonObject::class.java).get("error")?.asString
                } catch (_: Exception) { null }
                throw StreamHttpError(code, err ?: "HTTP $code")
            }
            var done: JsonObject? = null
            var streamErr: String? = null
            // Only "data:" lines are parsed, and other SSE lines and unparsable payloads are
            // skipped. onFirst runs before every non-empty delta, not only the first one. An error
            // event does not stop reading, so a later done event still wins.
            c.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    if (!line.startsWith("data:")) continue
                    val e = try {
                        JsonParser.parseString(line.substring(5).trim()).asJsonObject
                    } catch (_: Exception) { continue }
                    when {
                        e.has("error") -> streamErr = e.get("error").asString
                        e.has("done") -> done = e
                        e.has("d") -> { val d = e.get("d").asString; if (d.isNotEmpty()) { onFirst(); onDelta(d) } }
                    }
                }
            }
            // With no done event the stream counts as failed, and the message uses the last error
            // event if there was one, otherwise a disconnect notice.
            val d = done ?: throw RuntimeException(streamErr?.let { "Akış hatası: $it" } ?: "Akış tamamlanmadan koptu")
            return parseReply(d)
        } finally { active = null }
    }

    // --- YEREL UÇ (opsiyonel): OpenAI uyumlu /chat/completions. Yalnız
    // localhost'a izin verilir — başkasına ait adrese istek gönderilmez.
    fun hasLocal(): Boolean = AiAgentSettings.instance.localEndpoint.isNotBlank()
    /** Sohbet buluta mı gider: kendi anahtarlı (BYOK) model seçili değil ve yerel uç yok (chatRaw'ın sırası). */
    fun isActive(): Boolean = !Byok.isMine(AiAgentSettings.instance.model) && !hasLocal()

    /** Yerel uç çağrısı; araçlar 400 ile reddedilirse araçsız bir kez daha dener. */
    private fun localChat(messages: JsonArray, tools: JsonArray?): Reply {
        val s = AiAgentSettings.instance
        val base = s.localEndpoint.trim().trimEnd('/')
        val host = try { URL(base).host } catch (_: Exception) { "" }
        require(host == "localhost" || host == "127.0.0.1" || host == "[::1]" || host == "::1") {
            "Yerel uç yalnızca localhost / 127.0.0.1 olabilir (başkasına ait adrese istek gönderilmez)."
        }
        return try {
            localChatCall(base, s, messages, tools, withTools = true)
        } catch (e: RuntimeException) {
            if (!cancelled && (tools?.size() ?: 0) > 0 && (e.message ?: "").contains("400"))
                localChatCall(base, s, messages, tools, withTools = false)
            else throw e
        }
    }

    /** Sıra: BYOK (seçiliyse) → yerel uç (görsel yoksa) → bulut. Bulutta onDelta
     *  verilmişse ve görsel yoksa önce akış denenir. quality yalnız model seçilmemişse
     *  "prefer" olarak gönderilir. */
    fun chatRaw(messages: JsonArray, tools: JsonArray?, image: String?, onDelta: ((String) -> Unit)? = null, quality: Boolean = false): Reply {
        val sel = AiAgentSettings.instance.model
        if (Byok.isMine(sel)) {
            try {
                // BYOK streams only when there is no image. When the reply was not streamed, its
                // whole text is handed to onDelta once so the caller still sees output. A failure
                // falls through only if byokFallback is on and Byok.isFatal rejects the message.
                val r = Byok.chat(sel, messages, tools, image, if (image.isNullOrBlank()) onDelta else null) { track(it) }
                if (onDelta != null && !r.streamed) onDelta(r.text)
                return r
            } catch (e: Exception) {
                if (cancelled) throw RuntimeException("İptal edildi")
                if (Byok.isFatal(e.message ?: "") || !AiAgentSettings.instance.byokFallback) throw e
            }
        }
        // Image requests skip the local endpoint. Any local failure, including the loopback check,
        // reaches the cloud only when localFallback is on; otherwise it is rethrown with a prefix.
        // On success, onDelta gets the full text once.
        if (image.isNullOrBlank() && hasLocal()) {
            try {
                val r = localChat(messages, tools)
                onDelta?.invoke(r.text)
                return r
            } catch (e: Exception) {
                if (cancelled) throw RuntimeException("İptal edildi")
                if (!AiAgentSettings.instance.localFallback) throw RuntimeException("Yerel uç: ${e.message ?: e.javaClass.simpleName}")
            }
        }
        // A BYOK model name is never sent to the cloud. An empty model lets the server choose,
        // guided by prefer.
        val cloudModel = AiAgentSettings.instance.model.let { if (Byok.isMine(it)) "" else it }
        val body = JsonObject().apply {
            addProperty("model", cloudModel)
            // Model seçilmemişse sunucuya hız/kalite tercihi iletilir
            if (cloudModel.isBlank()) addProperty("prefer", if (quality) "quality" else "fast")
            add("messages", messages)
            if (tools != null && tools.size() > 0) add("tools", tools)
            if (!image.isNullOrBlank()) addProperty("image", image)
        }
        if (onDelta != null && image.isNullOrBlank()) {
            // Parça gelmeden düşen ve 4xx olmayan akış hatasında akışsız isteğe geçilir
            var got = false
            // The deep copy keeps "stream" out of the body reused by the plain request below. got
            // turns true once any text reached onDelta; falling back after that would repeat
            // output, so the error is rethrown. 4xx statuses are also rethrown, while 5xx,
            // timeouts and streams that broke before any text fall through to the plain request.
            try { return streamChat(body.deepCopy().apply { addProperty("stream", true) }, onDelta) { got = true } }
            catch (e: Exception) {
                if (cancelled) throw RuntimeException("İptal edildi")
                if (got) throw e
                if (e is StreamHttpError && e.code in 400..499) throw e
            }
        }
        // On this non-streaming path onDelta, even if given, is never called.
        val c = track(open("/v1/chat", "POST"))
        try {
            c.doOutput = true
            c.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(Secrets.redactJson(gson.toJson(body))) }
            return parseReply(gson.fromJson(readBody(c), JsonObject::class.java))
        } catch (e: Exception) {
            // iptalden sonra oluşan hatalar iptal olarak bildirilir
            if (cancelled) throw RuntimeException("İptal edildi"); throw e
        } finally { active = null }
    }

    /** Fill-In-the-Middle tamamlama — imleçte hayalet yazı için.
     *  Başarısızsa null döner; hata mesajı "hakkın doldu" içeriyorsa fırlatır. */
    fun complete(prefix: String, suffix: String, maxTokens: Int = 128): String? {
        return try {
            val c = open("/v1/complete", "POST")
            c.readTimeout = 8000 // kısa zaman aşımı
            c.doOutput = true
            c.outputStream.bufferedWriter(Charsets.UTF_8).use {
                it.write(Secrets.redactJson(gson.toJson(JsonObject().apply {
                    addProperty("prefix", prefix)
                    addProperty("suffix", suffix)
                    addProperty("max_tokens", maxTokens)
                })))
            }
            gson.fromJson(readBody(c), JsonObject::class.java).get("text")?.asString
        } catch (e: Exception) {
            val m = e.message ?: ""
            if (m.contains("hakkın doldu")) throw e
            null // diğer hatalarda hayalet yazı sessizce vazgeçer
        }
    }

    /** GET isteği — ham gövdeyi döndürür. */
    fun getText(path: String): String = readBody(open(path, "GET"))

    /**
     * @param messages conversation history, ending with the user message.
     * @return (assistant text, model used)
     */
    fun chat(messages: List<Msg>): Pair<String, String> {
        val msgs = JsonArray()
        messages.forEach { msgs.add(JsonObject().apply { addProperty("role", it.role); addProperty("content", it.content) }) }
        val sel = AiAgentSettings.instance.model
        if (Byok.isMine(sel)) {
            try {
                val r = Byok.chat(sel, msgs, null, null) { track(it) }
                return r.text to r.model
            } catch (e: Exception) {
                if (cancelled) throw RuntimeException("İptal edildi")
                if (Byok.isFatal(e.message ?: "") || !AiAgentSettings.instance.byokFallback) throw e
            }
        }
        if (hasLocal()) {
            try {
                val r = localChat(msgs, null); return r.text to r.model
            }
            catch (e: Exception) {
                if (cancelled) throw RuntimeException("İptal edildi")
                if (!AiAgentSettings.instance.localFallback) throw RuntimeException("Yerel uç: ${e.message ?: e.javaClass.simpleName}") }
        }
        val cloudModel = if (Byok.isMine(AiAgentSettings.instance.model)) "" else AiAgentSettings.instance.model
        val body = JsonObject().apply {
            addProperty("model", cloudModel)
            if (cloudModel.isBlank()) addProperty("prefer", "fast")
            add("messages", msgs)
        }
        val c = track(open("/v1/chat", "POST"))
        c.doOutput = true
        c.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(Secrets.redactJson(gson.toJson(body))) }
        val resp = gson.fromJson(readBody(c), JsonObject::class.java)
        val text = resp.get("text")?.asString?.takeIf { it.isNotBlank() }
        if (text != null) return text to (resp.get("model")?.asString ?: "")
        throw RuntimeException(resp.get("error")?.asString ?: "Boş yanıt")
    }

    /** Available model paths. */
    fun models(): List<String> = modelsMeta().models

    /** /models: model listesi, düşmüş olanlar (down), görsel üretimi desteği
     *  ve model başına ölçülen süre (caps.ms). */
    fun modelsMeta(): ModelsMeta {
        // Missing arrays become empty lists and a missing image_gen becomes false. The arr helper
        // expects string elements.
        val o = gson.fromJson(readBody(open("/models", "GET")), JsonObject::class.java)
        fun arr(k: String) = o.getAsJsonArray(k)?.map { it.asString } ?: emptyList()
        val down = o.getAsJsonArray("down")?.map { it.asJsonObject } ?: emptyList()
        val caps = LinkedHashMap<String, Long>()
        // Entries whose value is not an object, or whose ms is missing or null, are skipped via
        // return@forEach. LinkedHashMap keeps the server's order, e.g. {"a":{"ms":1200},"b":{}}
        // gives {a=1200}.
        o.getAsJsonObject("caps")?.entrySet()?.forEach { (k, v) ->
            caps[k] = (try { v.asJsonObject.get("ms") } catch (_: Exception) { null })?.takeIf { !it.isJsonNull }?.asLong ?: return@forEach
        }
        return ModelsMeta(arr("models"), down, o.get("image_gen")?.asBoolean ?: false, caps)
    }

    /** Görsel üret (/v1/image). */
    fun image(prompt: String): GeneratedImage {
        val body = JsonObject().apply { addProperty("prompt", prompt) }
        val c = track(open("/v1/image", "POST"))
        try {
            c.doOutput = true
            c.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(Secrets.redactJson(gson.toJson(body))) }
            val resp = gson.fromJson(readBody(c), JsonObject::class.java)
            val img = resp.get("image")?.asString
            if (img.isNullOrBlank()) throw RuntimeException(resp.get("error")?.asString ?: "Görsel üretilemedi")
            return GeneratedImage(img, resp.get("prompt")?.asString ?: prompt, resp.get("model")?.asString ?: "", resp.get("ms")?.asLong ?: 0L)
        } catch (e: Exception) {
            if (cancelled) throw RuntimeException("İptal edildi"); throw e
        } finally { active = null }
    }

    /** Sunucu görsel üretebiliyor mu; hata olursa false. */
    fun imageGen(): Boolean = try { modelsMeta().imageGen } catch (_: Exception) { false }

    /** System prompt per editor action. */
    fun systemPrompt(task: String, lang: String = "tr"): String {
        val tr = lang == "tr"
        val os = System.getProperty("os.name") + " " + System.getProperty("os.arch")
        val base = Persona.of(if (tr) "tr" else "en") + " İşletim sistemi: $os."
        return when (task) {
            "explain" -> base + " Verilen kodu açık ve anlaşılır şekilde açıkla."
            "review" -> base + " Verilen kodu güvenlik, performans ve okunabilirlik açısından review et."
            "optimize" -> base + " Verilen kodu performans ve okunabilirlik açısından optimize et."
            "fix" -> base + " Verilen koddaki hataları bul ve düzeltilmiş kodu yaz."
            "test" -> base + " Verilen kod için kapsamlı unit testler yaz, edge case'leri dahil et."
            "document" -> base + " Verilen kod için detaylı dokümantasyon yaz."
            else -> base + " Kullanıcının sorularını yanıtla."
        }
    }

    /** Yerel /chat/completions çağrısı; withTools=false ise araçlar gönderilmez. */
    private fun localChatCall(base: String, s: AiAgentSettings, messages: JsonArray, tools: JsonArray?, withTools: Boolean): Reply {
        val body = JsonObject().apply {
            if (s.localModel.isNotBlank()) addProperty("model", s.localModel.trim())
            add("messages", messages)
            if (withTools && tools != null && tools.size() > 0) add("tools", tools)
            addProperty("stream", false)
        }
        val c = track(URL("$base/chat/completions").openConnection() as HttpURLConnection)
        try {
            c.requestMethod = "POST"
            c.connectTimeout = 10000
            c.readTimeout = 180000
            c.setRequestProperty("Content-Type", "application/json")
            // Authorization is sent only when localKey is non-blank, and the key is trimmed first.
            if (s.localKey.isNotBlank()) c.setRequestProperty("Authorization", "Bearer ${s.localKey.trim()}")
            c.doOutput = true
            c.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(Secrets.redactJson(gson.toJson(body))) }
            val r = gson.fromJson(readBody(c), JsonObject::class.java) // >=400 → RuntimeException
            val msg = r.getAsJsonArray("choices")?.get(0)?.asJsonObject?.getAsJsonObject("message")
                ?: throw RuntimeException("Yerel uç geçersiz yanıt verdi")
            val text = msg.get("content")?.takeUnless { it.isJsonNull }?.asString ?: ""
            val calls = msg.getAsJsonArray("tool_calls") ?: JsonArray()
            if (text.isBlank() && calls.size() == 0) throw RuntimeException("Yerel uç boş yanıt verdi")
            return Reply(text, calls, "yerel/" + (r.get("model")?.asString ?: s.localModel.ifBlank { "model" }),
                via = "local", provider = "yerel", data = "no").withUsage(r.get("usage"))
        } finally { active = null }
    }
}
