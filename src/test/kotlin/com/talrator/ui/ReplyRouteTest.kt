package com.talrator.ui

import com.talrator.providers.Byok
import com.talrator.providers.Cloud
import com.talrator.providers.StandIn
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** What the chat panel adds to a response: the reply's token figures and the route that answered. */
class ReplyRouteTest {
    private fun check(r: Cloud.Reply, role: String) {
        assertTrue((r.promptTokens ?: 0) > 0 && (r.completionTokens ?: 0) > 0, r.toString())
        assertEquals(role, RoutingKeys.effectiveRole(r.model), r.model)
    }

    private fun ask() = Cloud.chatRaw(StandIn.user("merhaba"), null, null, {})

    @Test
    fun everyRouteReportsTokensAndItsRole() {
        StandIn.settings()
        check(ask(), "otomatik")                                     // streamed: the done event
        StandIn.run.fail.add("stream")
        check(ask(), "otomatik")                                     // plain
        for (kind in listOf("openai", "anthropic")) {
            Byok.upsert(Byok.UserProv(kind, kind, kind, StandIn.run.providerBase, listOf("standin-fast"))); Byok.setKey(kind, "K1")
            val sel = Byok.modelId(kind, "standin-fast")
            StandIn.settings(model = sel)
            check(ask(), "kendi anahtar")                            // streamed
            check(Byok.chat(sel, StandIn.user("merhaba"), null, null) {}, "kendi anahtar")
            StandIn.run.fail.addAll(listOf("/v1/chat/completions", "/v1/messages"))
            check(ask(), "bulut (yedek)")                            // own key failed: the cloud answered
        }
        StandIn.settings(local = StandIn.run.localEndpoint)
        check(ask(), "yerel")
        assertEquals(200_000, UsageTracker.ctxWindow("openrouter/anthropic/claude-sonnet-4.5"))
        assertEquals(1_047_576, UsageTracker.ctxWindow("openai/gpt-4.1"))
        assertEquals(0, UsageTracker.ctxWindow("yerel/yerel-m"))
    }
}
