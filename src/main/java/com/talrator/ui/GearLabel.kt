/*
 * Writes the given label, with a gear emoji in front, into the message's text field.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal class GearLabel(private val label: String) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) { json.addProperty("text", "\u2699\ufe0f $label") }
}
