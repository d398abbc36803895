/*
 * Turns a write exception into message text; a null exception message shows as the word null.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** Message for a failed write. */
internal class ApplyEditFailure(private val e: Exception) : (JsonObject) -> Unit {
    override fun invoke(m: JsonObject) { m.addProperty("text", "Yazılamadı: ${e.message}") }
}
