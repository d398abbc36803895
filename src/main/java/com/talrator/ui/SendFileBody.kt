/*
 * Copies a path/content pair into the payload: the first value goes to filePath, the second to
 * content.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** sendActiveFile: dosya kartı yükünü kurar. */
internal class SendFileBody(private val info: Pair<String, String>) : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("filePath", info.first)
        p.addProperty("content", info.second)
    }
}
