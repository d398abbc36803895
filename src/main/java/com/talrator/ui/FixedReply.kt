/*
 * Builds a complete reply with fixed text, a constant provider label and an empty edits array. It
 * has the same shape as FlowPayload's reply but no flow key.
 */
package com.talrator.ui

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal class FixedReply(private val fixed: String) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        json.addProperty("text", fixed)
        json.addProperty("provider", "Apex Onarım")
        json.add("edits", JsonArray())
    }
}
