/*
 * Sets the payload's text to the given string exactly as passed.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** rewind: verilen metni gösterir. */
internal class RewindEchoBody(private val text: String) : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("text", text)
    }
}
