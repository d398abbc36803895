/*
 * Copies the given string unchanged into the payload's text field.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** rewind: verilen metni gösterir. */
internal class RewindTextBody(private val text: String) : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("text", text)
    }
}
