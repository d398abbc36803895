/*
 * Sets the "text" field to a fixed message saying that the run is stopping.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** Durduruluyor mesajını gönderir. */
private object StoppingText : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        json.addProperty("text", "🛑 Durduruluyor…")
    }
}
