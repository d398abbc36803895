/*
 * Does nothing to the message object, so no fields are added.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** Varsayılan: hiçbir alan eklemez. */
private object PostTypeEmpty : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {}
}
