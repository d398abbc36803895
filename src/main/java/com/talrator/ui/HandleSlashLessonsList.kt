/*
 * Builds the lessons list reply from newline-joined lines, with its own provider label and an
 * empty edits array.
 */
package com.talrator.ui

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal class HandleSlashLessonsList(private val lines: List<String>) : (JsonObject) -> Unit {
    override fun invoke(m: JsonObject) {
        m.addProperty("text", lines.joinToString("\n"))
        m.addProperty("provider", "Dersler"); m.add("edits", JsonArray())
    }
}
