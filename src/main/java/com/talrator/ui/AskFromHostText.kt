/*
 * Copies the given text unchanged into a message's text property.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal class AskFromHostText(private val text: String) : (JsonObject) -> Unit {
    override fun invoke(m: JsonObject) { m.addProperty("text", text) }
}
