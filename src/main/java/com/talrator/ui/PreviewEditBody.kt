/*
 * Fills a JSON payload's text field with a message naming a path outside the project.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** "önizleme(edit)" için proje dışı yol. */
internal class PreviewEditBody(private val path: String) : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("text", "Proje dışı dosya: $path")
    }
}
