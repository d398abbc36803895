/*
 * Builds the reply to a forget request: a confirmation when ok is true, otherwise a not-found hint
 * pointing to the memory listing.
 */
package com.talrator.ui

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal class HandleSlashForgotten(private val ok: Boolean) : (JsonObject) -> Unit {
    override fun invoke(m: JsonObject) {
        m.addProperty("text", if (ok) "🧠 Unuttum." else "Böyle bir kayıt yok. `/hafıza` ile listeye bak.")
        m.addProperty("provider", "Hafıza"); m.add("edits", JsonArray())
    }
}
