/*
 * Callable that writes a notice with the number of restored files into a JSON object's "text"
 * property.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal class UndoDoneNotice(private val fileCount: Int) : (JsonObject) -> Unit {
    override fun invoke(it: JsonObject) { it.addProperty("text", "↩️ Son turdaki değişiklikler geri alındı: $fileCount dosya.") }
}
