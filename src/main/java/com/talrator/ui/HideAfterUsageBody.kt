/*
 * Writes only hide=true into the payload, with the same effect as HideBody.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** sendUsage: gizleme işareti. */
internal object HideAfterUsageBody : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("hide", true)
    }
}
