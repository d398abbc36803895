/*
 * Carries one streamed text chunk into the JSON text field.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal class DeltaText(private val t: String) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) { json.addProperty("text", t) }
}
