/*
 * Builds a regenerating message with note appended directly, so note supplies its own spacing.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** rewind: yeniden üret kökü. */
internal class RewindRegenBody(private val note: String) : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("text", "Yeniden üretiliyor$note")
    }
}
