/*
 * Sets "text" to a fixed prompt asking the user to open a file first.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** Dosya yok uyarısını gönderir. */
private object NoFileText : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        json.addProperty("text", "Önce bir dosya aç.")
    }
}
