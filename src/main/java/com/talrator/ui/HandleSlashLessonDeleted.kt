/*
 * Builds the reply after a lesson deletion, choosing a confirmation or a not-found hint from ok,
 * with no edits attached.
 */
package com.talrator.ui

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal class HandleSlashLessonDeleted(private val ok: Boolean) : (JsonObject) -> Unit {
    override fun invoke(m: JsonObject) {
        m.addProperty("text", if (ok) "🧠 Dersi sildim." else "Böyle bir ders yok. `/dersler` ile listeye bak.")
        m.addProperty("provider", "Dersler"); m.add("edits", JsonArray())
    }
}
