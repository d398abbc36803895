/*
 * Sets the text field to a fixed Turkish searching notice.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal object SearchingNotice : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) { json.addProperty("text", "🔎 Araştırıyorum…") }
}
