/*
 * Writes the save-failed text; a null exception message becomes an empty string after the colon.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** saveImage: hata. */
internal class SaveImageErrorBody(private val e: Exception) : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("text", "Kaydedilemedi: ${e.message ?: ""}")
    }
}
