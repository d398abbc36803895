/*
 * Copies used, limit and guest from d into the payload, defaulting absent keys to 0, 0 and false.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** sendUsage için gövde kurucu. */
internal class UsageBody(private val d: JsonObject) : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("used", d.get("used")?.asInt ?: 0)
        p.addProperty("limit", d.get("limit")?.asInt ?: 0)
        p.addProperty("guest", d.get("guest")?.asBoolean ?: false)
    }
}
