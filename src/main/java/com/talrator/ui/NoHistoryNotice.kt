/*
 * Sets the text field to a fixed Turkish notice that there are no saved chats.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal object NoHistoryNotice : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) { json.addProperty("text", "Kayıtlı sohbet yok.") }
}
