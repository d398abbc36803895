/*
 * Reports a saved image by putting the output file's path, as given, into text.
 */
package com.talrator.ui

import com.google.gson.JsonObject
import java.io.File

/** saveImage: başarı. */
internal class SaveImageOkBody(private val out: File) : Function1<JsonObject, Unit> {
    override fun invoke(p: JsonObject) {
        p.addProperty("text", "Görsel kaydedildi: ${out.path}")
    }
}
