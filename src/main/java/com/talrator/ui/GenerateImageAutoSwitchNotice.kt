/*
 * Sets a fixed notice that generation switched to an image model automatically.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal object GenerateImageAutoSwitchNotice : (JsonObject) -> Unit {
    override fun invoke(m: JsonObject) {
        m.addProperty("text", "Görsel modeline otomatik geçildi — hazırlanıyor…")
    }
}
