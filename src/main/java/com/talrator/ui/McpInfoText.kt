/*
 * Sets "text" to McpHub's info string, followed by a hint that typing /mcp adds a server.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** MCP bilgi metnini gönderir. */
internal object McpInfoText : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        json.addProperty("text", McpHub.getInfo() + "  ·  /mcp yazarak sunucu ekleyebilirsin.")
    }
}
