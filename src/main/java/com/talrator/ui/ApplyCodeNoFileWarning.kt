/*
 * Sets a message's text to a fixed warning used when code is applied with no open file.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal object ApplyCodeNoFileWarning : (JsonObject) -> Unit {
    override fun invoke(m: JsonObject) { m.addProperty("text", "⚠️ Kodu uygulamak için önce dosyayı aç.") }
}
