/*
 * Sets the message text to a fixed Turkish stopped notice.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal object StoppedNotice : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) { json.addProperty("text", "⏹ Durduruldu.") }
}
