/*
 * Sets a JSON message's text to a fixed Turkish IDE-error notice.
 * Writes a notice into a JSON object's "text" property giving the error count for file rel and the
 * line of its first error.
 * IdeErrorNotice(rel, errs) builds the counted notice; IdeErrorNotice alone (the companion) is the
 * fixed one.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal class IdeErrorNotice(private val rel: String, private val errs: List<Pair<Int, String>>) : (JsonObject) -> Unit {
    /**
     * errs must be non-empty, because first() throws NoSuchElementException on an empty list.
     */
    override fun invoke(it: JsonObject) { it.addProperty("text", "⚠️ ${rel}: ${errs.size} IDE hatası fark ettim (satır ${errs.first().first}). Düzeltmemi istersen \"düzelt\" yaz; Auto kipinde bunu kendim yaparım.") }

    internal companion object : (JsonObject) -> Unit {
        override fun invoke(json: JsonObject) { json.addProperty("text", "🔍 IDE hata buldu, düzeltiyorum…") }
    }
}
