/*
 * Writes a notice into a JSON object's "text" property, appending the captured HealResult's
 * fixedMsg after a fixed prefix.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal class SelfFixNotice(private val result: MkChatPanel.HealResult) : (JsonObject) -> Unit {
    override fun invoke(it: JsonObject) { it.addProperty("text", "🤖 Hatayı kendim fark ettim. ${result.fixedMsg}") }
}
