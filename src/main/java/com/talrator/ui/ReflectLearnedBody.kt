/*
 * Puts the texts of the added lessons into the payload as an items JSON array.
 */
package com.talrator.ui

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** reflect: öğrenilen derslerin metinleri. */
internal class ReflectLearnedBody(private val added: List<ParsedLesson>) : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        // Array order follows the added list; an empty list yields an empty array.
        val arr = JsonArray(); added.forEach { arr.add(it.text) }
        p.add("items", arr)
    }
}
