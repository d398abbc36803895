/*
 * Puts a fixed Turkish agent-mode notice into a JSON message's text field.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal object AgentModeNotice : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) { json.addProperty("text", "🤖 İş isteği algıladım, ajan moduna geçtim.") }
}
