/*
 * Runs own-key calls for the openai and anthropic kinds against the StandIn server: listing
 * models, plain and streamed chat, a tool round, fallback to the cloud on server errors, and
 * refusal of a wrong key. Each test calls use first, which rewrites the settings, clears injected
 * failures and stores both kinds with the same key. Routing is checked through StandIn.routed,
 * which also requires token counts on every reply.
 */
package com.talrator.providers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ByokCallsTest {
    private val kinds = listOf("openai", "anthropic")

    /** Both kinds stored as the add-key dialog stores them, with the given key; the chosen kind's model selected. */
    private fun use(kind: String, key: String = "K1", fallback: Boolean = true): String {
        // Settings are reset before the keys are stored; the model is set in a second call once
        // modelId is known.
        StandIn.settings(fallback = fallback)
        kinds.forEach { Byok.upsert(Byok.UserProv(it, it, it, StandIn.run.providerBase, listOf("standin-fast"))); Byok.setKey(it, key) }
        return Byok.modelId(kind, "standin-fast").also { StandIn.settings(model = it, fallback = fallback) }
    }

    @Test
    fun listsModelsAndAnswersPlainAndStreamed() {
        for (k in kinds) {
            val sel = use(k)
            // listRemote returns both models the server offers for the key K1.
            assertEquals(listOf("standin-fast", "standin-quality"), Byok.listRemote(k, StandIn.run.providerBase, "K1"), k)
            // The role is "kendi anahtar" because the reply's model starts with the selected kind,
            // e.g. "openai/standin-fast".
            val plain = StandIn.routed(Byok.chat(sel, StandIn.user("soru $k"), null, null) {}, "kendi anahtar")
            assertTrue(plain.text.contains("soru $k") && !plain.streamed, k)
            assertEquals("$k/standin-fast", plain.model)
            val pieces = ArrayList<String>()
            val r = StandIn.routed(Cloud.chatRaw(StandIn.user("akış $k"), null, null, { pieces += it }), "kendi anahtar")
            // With a callback the reply arrives in more than one piece, and the pieces joined
            // equal the final text.
            assertTrue(r.streamed && pieces.size > 1, k)
            assertEquals(r.text, pieces.joinToString(""), k)
        }
    }

    @Test
    fun toolCallRound() {
        for (k in kinds) { use(k); assertEquals("byok", StandIn.toolRound { Cloud.chatRaw(it, StandIn.tools, null, {}) }.via, k) }
    }

    @Test
    fun fallsBackOn5xx() {
        for (k in kinds) {
            use(k)
            // With only streaming failing, the own-key provider still answers, unstreamed.
            StandIn.run.fail.add("stream")
            assertFalse(Cloud.chatRaw(StandIn.user("x"), null, null, {}).streamed, k)
            StandIn.run.fail.addAll(listOf("/v1/chat/completions", "/v1/messages"))
            // With both providers' chat paths failing too, the cloud answers: via "cloud", role
            // "bulut (yedek)" since an own key is selected.
            assertEquals("cloud", StandIn.routed(Cloud.chatRaw(StandIn.user("x"), null, null, {}), "bulut (yedek)").via, k)
            use(k, fallback = false)
            StandIn.run.fail.addAll(listOf("/v1/chat/completions", "/v1/messages"))
            // With fallback off, the same failures end in an exception.
            assertThrows(RuntimeException::class.java) { Cloud.chatRaw(StandIn.user("x"), null, null, {}) }
        }
    }

    @Test
    fun wrongKeyIsFatalAndNotSentToCloud() {
        for (k in kinds) {
            use(k, key = "yanlış")
            val e = assertThrows(RuntimeException::class.java) { Cloud.chatRaw(StandIn.user("x"), null, null, {}) }
            // A wrong key is fatal to Byok: the message names the invalid key, and listing models
            // fails with HTTP 401.
            assertTrue(Byok.isFatal(e.message!!) && e.message!!.contains("anahtar geçersiz"), e.message)
            assertTrue(assertThrows(RuntimeException::class.java) { Byok.listRemote(k, StandIn.run.providerBase, "yanlış") }.message!!.startsWith("HTTP 401"))
        }
    }
}
