/*
 * Writes a failed-diff message carrying the exception's message into the payload's text field.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** "önizleme(edit)" hata kökü. */
internal class PreviewEditErrorBody(private val e: Exception) : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        // A Kotlin template renders a null message as "null".
        p.addProperty("text", "Fark gösterilemedi: ${e.message}")
    }
}
