/*
 * Supplies the text for a refused write outside the project, quoting the rejected path as given.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** Message for a path that lies outside the project. */
internal class ApplyEditOutsideProject(private val path: String) : (JsonObject) -> Unit {
    override fun invoke(m: JsonObject) { m.addProperty("text", "Proje dışına yazılamaz: $path") }
}
