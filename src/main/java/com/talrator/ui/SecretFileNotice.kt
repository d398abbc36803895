/*
 * Writes a Turkish notice that the file named in o's name field was left out as secret. If the
 * name is missing, the text shows null.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal class SecretFileNotice(private val o: JsonObject) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) { json.addProperty("text", "🔒 " + o.get("name")?.asString + " gizli dosya sayıldı, eklenmedi (.env, anahtar, sertifika, .apexignore).") }
}
