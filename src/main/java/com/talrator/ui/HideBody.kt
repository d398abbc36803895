/*
 * Sets a boolean hide flag to true on the payload and nothing else.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** sendUsage: gizleme işareti. */
internal object HideBody : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("hide", true)
    }
}
