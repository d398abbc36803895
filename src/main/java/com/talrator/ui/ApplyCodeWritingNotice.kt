/*
 * Sets a message's text to a fixed progress notice shown while code is written into the file.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal object ApplyCodeWritingNotice : (JsonObject) -> Unit {
    override fun invoke(m: JsonObject) { m.addProperty("text", "Apex kodu dosyaya yerleştiriyor…") }
}
