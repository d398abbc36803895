/*
 * Stateless singleton that sets a fixed not-found message as the payload's text.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** rewind: bulunamadı kökü. */
internal object RewindNotFoundBody : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("text", "Bu mesaj geçmişte bulunamadı.")
    }
}
