/*
 * Token figures of a reply measured against the answering model's context window. ctxWindow knows
 * the window by model family (the families of Byok's presets), whatever prefix the reply's model
 * label carries ("openai/gpt-4o", "anthropic/claude-…", "yerel/llama3"); 0 = unknown.
 */
package com.talrator.ui

object UsageTracker {
    private val windows = listOf(
        Regex("gpt-4\\.1") to 1_047_576,
        Regex("gpt-4o") to 128_000,
        Regex("(^|/)o[134](-|$)") to 200_000,
        Regex("claude") to 200_000,
        Regex("gemini") to 1_048_576,
        Regex("llama") to 131_072,
        Regex("deepseek") to 128_000,
        Regex("codestral") to 256_000,
        Regex("mistral") to 128_000,
        Regex("grok") to 256_000
    )

    fun ctxWindow(model: String): Int {
        val m = model.lowercase()
        return windows.firstOrNull { it.first.containsMatchIn(m) }?.second ?: 0
    }
}
