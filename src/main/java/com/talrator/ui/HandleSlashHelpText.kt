/*
 * Builds a help reply from lines joined by newlines, tagged with a provider label and an empty
 * edits array.
 */
package com.talrator.ui

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal class HandleSlashHelpText(private val lines: List<String>) : (JsonObject) -> Unit {
    override fun invoke(m: JsonObject) {
        m.addProperty("text", lines.joinToString("\n"))
        m.addProperty("provider", "Hafıza"); m.add("edits", JsonArray())
    }
}
