/*
 * Writes a fixed notice to text saying the file counts as secret and its content was not sent.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/** sendActiveFile: gizli dosya uyarısı. */
internal object SecretFileBody : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("text", "🔒 Bu dosya gizli sayıldı, içeriği gönderilmedi.")
    }
}
