/*
 * Adds the target path under the path key of a message object.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal class ApplyEditPathProperty(private val path: String) : (JsonObject) -> Unit {
    override fun invoke(m: JsonObject) { m.addProperty("path", path) }
}
