/*
 * Checks Byok's model-id parsing, base-URL rules and fatal-error classes, and UsageTracker's
 * context windows, with no server. Each case passes input straight to the function and compares
 * the result.
 */
package com.talrator.providers

import com.talrator.ui.UsageTracker
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ByokTest {
    @Test
    fun modelIdsSplitAtTheFirstSlash() {
        // Splits at the first slash after "my:": "my:openrouter/openai/gpt-4o" gives
        // ("openrouter", "openai/gpt-4o").
        assertEquals("openrouter" to "openai/gpt-4o", Byok.parseModelId("my:openrouter/openai/gpt-4o"))
        assertEquals("groq" to "llama", Byok.parseModelId(Byok.modelId("groq", "llama")))
        // No "my:" prefix, an empty provider or an empty model each give null.
        for (bad in listOf("__fast__", "my:/x", "my:a/"))
            assertNull(Byok.parseModelId(bad), bad)
    }

    @Test
    fun baseUrlsNeedHttpsOrLoopback() {
        // Surrounding spaces and a trailing slash are dropped.
        assertEquals("https://api.example.com/v1", Byok.validBase(" https://api.example.com/v1/ "))
        assertEquals("http://localhost:11434/v1", Byok.validBase("http://localhost:11434/v1"))
        assertEquals("http://127.0.0.1:8080", Byok.validBase("http://127.0.0.1:8080/"))
        for (bad in listOf("http://api.example.com/v1", "https://user:pw@api.example.com", "ftp://localhost", "not a url"))
            assertNull(Byok.validBase(bad), bad)
    }

    @Test
    fun onlyAuthAndMissingModelErrorsAreFatal() {
        // 401, 403, 404 and an invalid-key message are fatal; 429 and a timeout are not.
        for (m in listOf("HTTP 401: bad key", "HTTP 403", "HTTP 404: no such model", "Groq: anahtar geçersiz ya da yetkisiz"))
            assertTrue(Byok.isFatal(m), m)
        for (m in listOf("HTTP 429: slow down", "timeout"))
            assertFalse(Byok.isFatal(m), m)
    }

    @Test
    fun contextWindowIsKnownByModelFamilyWhateverThePrefix() {
        // "claude" matches anywhere in the lowercased label, so the openrouter/anthropic prefix
        // does not matter.
        assertEquals(200_000, UsageTracker.ctxWindow("openrouter/anthropic/claude-sonnet-4.5"))
        // "yerel-m" matches no family, so the window is 0.
        assertEquals(0, UsageTracker.ctxWindow("yerel/yerel-m"))
    }
}
