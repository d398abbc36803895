/*
 * Picks a fill-in-the-middle completion target from the configured providers and sends
 * prompt/suffix requests to it. pick maps each provider's base URL host to a known endpoint, model
 * and rank, and keeps the lowest rank. call takes that Target and posts a JSON body, then hands
 * the parsed reply to GhostCore.parseFim. explain turns the exceptions that call throws into short
 * user-facing Turkish messages.
 */
package com.talrator.ui

import com.talrator.providers.Byok
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/** Gerçek FIM kaynağı seçimi ve güvenli (redaksiyonlu) istek gönderme. */
object Fim {

    /**
     * Rank orders the choice: 0 beats 1 beats 2.
     */
    class Target(val id: String, val endpoint: String, val model: String, val rank: Int)

    private val gson = Gson()

    /** Yapılandırılmış sağlayıcılar arasından gerçek FIM sunanı seçer (en düşük rank önceliklidir). */
    fun pick(): Target? {
        return Byok.providers().mapNotNull { p ->
            val host = try { URL(p.base).host } catch (e: Exception) { null } ?: return@mapNotNull null
            val base = p.base.trimEnd('/')
            when (host) {
                "codestral.mistral.ai" -> Target(p.id, "$base/fim/completions", "codestral-latest", 0)
                "api.mistral.ai" -> Target(p.id, "$base/fim/completions", "codestral-latest", 1)
                "api.deepseek.com" -> Target(p.id, "https://api.deepseek.com/beta/completions", "deepseek-chat", 2)
                else -> null
            }
        }.minByOrNull { it.rank }
    }

    /** FIM isteği (sırlar gövdeden redakte; key yalnız başlıkta). Bağlantı onConn'a verilir. */
    fun call(t: Target, key: String, prefix: String, suffix: String, maxTokens: Int, onConn: (HttpURLConnection) -> Unit): String {
        val c = URL(t.endpoint).openConnection() as HttpURLConnection
        // The caller receives the connection before any property is set or any byte is sent.
        onConn(c)
        c.requestMethod = "POST"; c.connectTimeout = 5000; c.readTimeout = 7000; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Authorization", "Bearer $key")
        val b = JsonObject().apply {
            addProperty("model", t.model); addProperty("prompt", prefix); addProperty("suffix", suffix)
            addProperty("max_tokens", maxTokens); addProperty("temperature", 0)
            // Generation halts at three consecutive newlines.
            add("stop", JsonArray().apply { add("\n\n\n") })
        }
        // The body goes through Secrets.redactJson before writing, and the key only travels in the
        // Authorization header.
        c.outputStream.use { it.write(Secrets.redactJson(gson.toJson(b)).toByteArray(Charsets.UTF_8)) }
        val code = c.responseCode
        // A null stream gives empty text.
        val txt = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        // The "HTTP <code>" message is the form explain matches on.
        if (code >= 400) throw RuntimeException("HTTP " + code)
        return GhostCore.parseFim(gson.fromJson(txt, JsonObject::class.java))
    }

    /**
     * Checks run in order. "HTTP 403" yields the unauthorized text, "HTTP 429" the quota text, and
     * a timeout only matches if its message has neither code. Other messages are cut to 80
     * characters.
     */
    fun explain(e: Exception): String {
        val m = e.message ?: e.javaClass.simpleName
        return when {
            m.contains(Regex("401|403")) -> "Anahtar geçersiz ya da yetkisiz"
            m.contains("429") -> "Ücretsiz kota doldu, biraz sonra tekrar denenecek"
            e is SocketTimeoutException -> "Sağlayıcı yavaş yanıtladı"
            else -> "Hata: " + m.take(80)
        }
    }
}
