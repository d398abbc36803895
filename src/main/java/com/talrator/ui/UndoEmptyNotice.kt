/*
 * Writes a fixed notice into the "text" property of the given JSON object.
 */
package com.talrator.ui

import com.google.gson.JsonObject

internal val UndoEmptyNotice: (JsonObject) -> Unit = { it.addProperty("text", "Bu turda geri alınacak dosya değişikliği yok.") }
