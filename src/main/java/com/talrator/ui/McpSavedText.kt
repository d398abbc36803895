/*
 * Builds the confirmation text shown after an MCP config is saved, naming the saved path and
 * appending McpHub's current info.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** MCP kaydedildi mesajını gönderir. */
internal class McpSavedText(private val path: String) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        json.addProperty("text", "✅ MCP ayarı kaydedildi (" + path + "). " + McpHub.getInfo())
    }
}
