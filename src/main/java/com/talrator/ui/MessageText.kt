/*
 * Writes a message string from the caller into the JSON text field as is.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal class MessageText(private val msg: String) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) { json.addProperty("text", msg) }
}
