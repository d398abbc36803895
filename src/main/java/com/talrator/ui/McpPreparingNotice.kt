/*
 * Sets the text field to a fixed Turkish notice about MCP tools.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal object McpPreparingNotice : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) { json.addProperty("text", "🔌 MCP araçları hazırlanıyor…") }
}
