/*
 * Copies the revert result string unchanged into the payload's text field.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** revertLast: sonuç metni. */
internal class RevertLastBody(private val r: String) : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("text", r)
    }
}
