/*
 * Builds a one-line cloud status message from the provider names, the model count n and the agent
 * tools string, with vertical bars between them.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** Sağlayıcı durum mesajını gönderir. */
private class ProviderStatusText(
    private val prov: String,
    private val n: Int,
    private val tools: String,
) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        json.addProperty("text", "Apex Bulut ✓  Sağlayıcılar: " + prov + "  |  Model: " + n + "  |  Ajan araçları: " + tools)
    }
}
