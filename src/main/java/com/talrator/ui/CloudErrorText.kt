/*
 * Sets "text" to a message that the cloud is not responding, followed by the exception's message.
 * A null message is printed as "null".
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** Bulut hata mesajını gönderir. */
private class CloudErrorText(private val e: Exception) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        json.addProperty("text", "Bulut yanıt vermiyor: " + e.message)
    }
}
