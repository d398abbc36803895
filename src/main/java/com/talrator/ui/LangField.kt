/*
 * Adds a "lang" field with the response language from the AiAgentSettings instance, which is read
 * again on each call.
 */
package com.talrator.ui

import com.talrator.settings.AiAgentSettings
import com.google.gson.JsonObject

/** Yanıt dil alanını ekler. */
private object LangField : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        json.addProperty("lang", AiAgentSettings.getInstance().language)
    }
}
