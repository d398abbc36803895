/*
 * Sets the text field to a fixed Turkish notice that the models are busy and the request is being
 * retried.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal object ModelsBusyNotice : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) { json.addProperty("text", "🚦 Modeller dolu — araçsız, en hızlı modelle tekrar…") }
}
