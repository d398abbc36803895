/*
 * Writes the tool item strings and the done integers as two JSON arrays, items and done, in list
 * order.
 */
package com.talrator.ui

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal class ToolLists(private val items: List<String>, private val done: List<Int>) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        val arr = JsonArray();  items.forEach { arr.add(it) };  json.add("items", arr)
        // The two lists are not checked against each other; both are copied as given, and an empty
        // list gives an empty array.
        val marr = JsonArray(); done.forEach { marr.add(it) };  json.add("done", marr)
    }
}
