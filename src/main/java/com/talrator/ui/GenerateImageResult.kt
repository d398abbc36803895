/*
 * Copies a generated image result into a message object, together with the user's input text.
 */
package com.talrator.ui

import com.talrator.providers.Cloud
import com.google.gson.JsonObject

internal class GenerateImageResult(
    private val r: Cloud.GeneratedImage,
    private val text: String,
) : (JsonObject) -> Unit {
    override fun invoke(m: JsonObject) {
        m.addProperty("image", r.image)
        m.addProperty("prompt", r.prompt)
        // Every other field comes from the Cloud result; only this one keeps the caller's text.
        m.addProperty("original", text)    // the user's original text
        m.addProperty("model", r.model)
        m.addProperty("ms", r.ms)
    }
}
