/*
 * Appends note directly after the fixed hint, so any separator or punctuation must come from note.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** rewind: yeniden gönder ipucu. */
internal class RewindRetryHintBody(private val note: String) : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("text", "Mesajı düzenleyip tekrar gönderebilirsin$note")
    }
}
