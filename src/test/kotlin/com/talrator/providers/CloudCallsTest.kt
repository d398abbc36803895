/*
 * StandIn lazily starts one shared server for the provider tests, trusts its certificate and
 * rewrites the settings before each case. CloudCallsTest covers the cloud route: plain and
 * streamed chat, a tool round, stream fallback, access code and https rules, completion, image,
 * and the local endpoint. StandIn.settings clears injected failures and the cancel flag, so each
 * test starts from the same state whatever ran before.
 */
package com.talrator.providers

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talrator.settings.AiAgentSettings
import com.talrator.ui.RoutingKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.server.Options
import standin.server.StandInServer
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import javax.net.ssl.HttpsURLConnection

/** One stand-in server for the provider tests, on free ports, its certificate trusted by this JVM. */
internal object StandIn {
    /**
     * Lazy, so the server starts once per JVM on first use; the config path is set before any
     * settings are read.
     */
    val run by lazy {
        val dir = Files.createTempDirectory("standin").toFile()
        System.setProperty("idea.config.path", dir.resolve("config").path)
        StandInServer.start(Options(state = dir, codes = setOf("T1"), key = "K1")).also {
            // Sets the default SSL factory for every HttpsURLConnection in this JVM, so the
            // server's certificate passes.
            HttpsURLConnection.setDefaultSSLSocketFactory(it.trust().socketFactory)
        }
    }

    fun settings(code: String = "T1", model: String = "", local: String = "", fallback: Boolean = true): AiAgentSettings =
        run.let { AiAgentSettings.getInstance() }.apply {
            cloudUrl = run.cloudUrl; accessCode = code; this.model = model
            // localFallback is always false here; the cancel case turns it on afterwards.
            localEndpoint = local; localModel = "yerel-m"; localKey = ""; localFallback = false; byokFallback = fallback
        }.also { run.fail.clear(); Cloud.resetCancel() }

    fun user(text: String) = JsonArray().apply { add(JsonObject().apply { addProperty("role", "user"); addProperty("content", text) }) }
    val tools: JsonArray = JsonParser.parseString(
        """[{"type":"function","function":{"name":"read_file","parameters":{"type":"object","properties":{"path":{"type":"string"}}}}}]""").asJsonArray

    /** Runs one agent round as MkChatPanel does: the call, then its result as a tool message, and the next reply. */
    fun toolRound(chat: (JsonArray) -> Cloud.Reply): Cloud.Reply {
        // The server is expected to answer this text with a read_file call for src/A.kt, as
        // asserted below.
        val msgs = user("dosyaya bak\nread_file {\"path\": \"src/A.kt\"}")
        val r = chat(msgs)
        val call = r.toolCalls[0].asJsonObject
        assertEquals("read_file", call.getAsJsonObject("function")["name"].asString)
        assertEquals("src/A.kt", JsonParser.parseString(call.getAsJsonObject("function")["arguments"].asString).asJsonObject["path"].asString)
        // Appended in the order the chat panel sends them: the assistant's tool_calls, then the
        // result keyed by the call's id.
        msgs.add(JsonObject().apply { addProperty("role", "assistant"); add("tool_calls", r.toolCalls) })
        msgs.add(JsonObject().apply { addProperty("role", "tool"); addProperty("tool_call_id", call["id"].asString); addProperty("content", "class A(val x: Int)") })
        // The second reply must carry the tool's content back.
        return chat(msgs).also { assertTrue(it.text.contains("class A(val x: Int)"), it.text) }
    }

    /** The reply carries the backend's token figures, and the chat panel names its route [role]. */
    fun routed(r: Cloud.Reply, role: String): Cloud.Reply = r.also {
        // Both token counts must be positive; a null count is taken as 0 and fails.
        assertTrue((r.promptTokens ?: 0) > 0 && (r.completionTokens ?: 0) > 0, r.toString())
        assertEquals(role, RoutingKeys.effectiveRole(r.model), r.model)
    }
}

class CloudCallsTest {
    @Test
    fun plainAndStreamedChat() {
        StandIn.settings()
        // Cloud.chat returns (text, model); with no model chosen the server answers with
        // standin/fast.
        val (text, model) = Cloud.chat(listOf(Msg("system", "s"), Msg("user", "merhaba dünya")))
        assertTrue(text.contains("merhaba dünya"), text)
        assertEquals("standin/fast", model)
        val pieces = ArrayList<String>()
        // quality = true gets standin/quality; the role is "otomatik" since no model, own key or
        // local endpoint is set.
        val r = StandIn.routed(Cloud.chatRaw(StandIn.user("uzun bir soru: fun f() { g("), null, null, { pieces += it }, quality = true), "otomatik")
        assertTrue(pieces.size > 1)
        assertEquals(r.text, pieces.joinToString(""))
        assertEquals("standin/quality" to "cloud", r.model to r.via)
    }

    @Test
    fun toolCallRound() {
        StandIn.settings()
        StandIn.toolRound { Cloud.chatRaw(it, StandIn.tools, null, {}) }
    }

    @Test
    fun streamFallsBackToPlainRequestOn5xx() {
        StandIn.settings()
        // With streaming failing, a plain request answers and the callback is never called, so
        // pieces stays empty.
        StandIn.run.fail.add("stream")
        val pieces = ArrayList<String>()
        val r = StandIn.routed(Cloud.chatRaw(StandIn.user("selam"), null, null, { pieces += it }), "otomatik")
        assertTrue(r.text.contains("selam"))
        assertTrue(pieces.isEmpty())
        StandIn.run.fail.add("/v1/chat")
        // Failing "/v1/chat" as well leaves no route, and the call throws.
        assertThrows(RuntimeException::class.java) { Cloud.chatRaw(StandIn.user("selam"), null, null, { pieces += it }) }
    }

    @Test
    fun unknownAccessCodeAndPlainHttpAreRefused() {
        StandIn.settings(code = "T1")
        assertEquals(listOf("standin/fast", "standin/quality"), Cloud.models())
        // The unknown code YOK is refused, and the message mentions "erişim kodu".
        StandIn.settings(code = "YOK")
        assertTrue(assertThrows(RuntimeException::class.java) { Cloud.models() }.message!!.contains("erişim kodu"))
        val e = assertThrows(RuntimeException::class.java) { Cloud.chatRaw(StandIn.user("x"), null, null, {}) }
        assertTrue(e.message!!.contains("erişim kodu"), e.message)
        // complete returns null on the same refusal instead of throwing.
        assertNull(Cloud.complete("ab", "", 10))
        // A plain-http cloud URL is refused with IllegalArgumentException.
        StandIn.settings().cloudUrl = "http://127.0.0.1:${StandIn.run.cloudPort}"
        assertThrows(IllegalArgumentException::class.java) { Cloud.models() }
    }

    @Test
    fun completionAndImage() {
        StandIn.settings()
        // Completing "mes" with stop "\n" and 96 gives "sage)".
        assertEquals("sage)", Cloud.complete("val message = 1\nprintln(mes", "\n", 96))
        assertTrue(Cloud.image("2 mavi daire").image.startsWith("data:image/png;base64,"))
    }

    @Test
    fun localEndpointAnswersWithoutKeyAndStaysLocal() {
        StandIn.settings(local = StandIn.run.localEndpoint)
        // The local endpoint answers without a key; the model is "yerel/" plus localModel, so the
        // role is "yerel".
        val r = StandIn.routed(Cloud.chatRaw(StandIn.user("yerel soru"), null, null), "yerel")
        assertTrue(r.text.contains("yerel soru"))
        assertEquals("yerel/yerel-m", r.model)
        // An unreachable host fails with a message starting "Yerel uç:".
        StandIn.settings(local = "http://example.invalid/v1")
        val e = assertThrows(RuntimeException::class.java) { Cloud.chatRaw(StandIn.user("x"), null, null) }
        assertTrue(e.message!!.startsWith("Yerel uç:"))
        // Cancelled while the local endpoint keeps it waiting, a chat with local fallback on ends there, with no cloud request.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            StandIn.settings(local = "http://127.0.0.1:${silent.localPort}/v1").localFallback = true
            // runCatching keeps the exception as the future's value.
            val chat = CompletableFuture.supplyAsync { runCatching { Cloud.chat(listOf(Msg("user", "bekle"))) } }
            // After accepting, it waits 300 ms so the request is in flight, then cancels.
            silent.accept().use { Thread.sleep(300); Cloud.cancel() }
            assertEquals("İptal edildi", chat.get().exceptionOrNull()?.message)
        }
    }
}
