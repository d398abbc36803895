/*
 * Reports an image generation failure, falling back to a fixed text when the exception has no
 * message.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal class GenerateImageError(private val e: Exception) : (JsonObject) -> Unit {
    override fun invoke(m: JsonObject) { m.addProperty("text", e.message ?: "Görsel üretilemedi") }
}
