/*
 * Stateless singleton that writes a fixed no-open-file message into the payload's text.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** sendActiveFile: açık dosya yok kökü. */
internal object NoActiveFileBody : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("text", "Açık dosya yok.")
    }
}
