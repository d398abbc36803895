/*
 * Puts the given code string into the JSON code field unchanged.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal class CodeField(private val code: String) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) { json.addProperty("code", code) }
}
