/*
 * Puts an exception's message into the "text" field, or a fixed word when that message is null.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** Commit üretimi hatası. */
private class CommitErrorText(private val e: Exception) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        json.addProperty("text", e.message ?: "hata")
    }
}
