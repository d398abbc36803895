/*
 * Sets the "text" field to a fixed notice that ghost mode is not available in the IntelliJ
 * version.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** Hayalet mod notu. */
private object GhostModeNotice : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        json.addProperty("text", "👻 Hayalet mod şu an yalnızca VS Code'da var; IntelliJ sürümü henüz yok.")
    }
}
