/*
 * Sets a JSON message's text to a fixed Turkish IDE-error notice.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal object IdeErrorNotice : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) { json.addProperty("text", "🔍 IDE hata buldu, düzeltiyorum…") }
}
