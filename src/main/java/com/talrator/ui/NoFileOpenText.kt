/*
 * Sets "text" to a fixed prompt telling the user to open a file and select the code to edit.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** Dosya açık değil uyarısını gönderir. */
private object NoFileOpenText : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        json.addProperty("text", "Önce bir dosya aç ve düzenlenecek kodu seç.")
    }
}
