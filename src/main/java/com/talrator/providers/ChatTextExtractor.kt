/*
 * Maps a JSON content block to its text field, giving an empty string when absent.
 */
package com.talrator.providers

import com.google.gson.JsonElement

internal object ChatTextExtractor : (JsonElement) -> CharSequence {
    /** joinToString dönüşümü — content block'undan text çıkar. */
    override fun invoke(blk: JsonElement): CharSequence =
        blk.asJsonObject.get("text")?.asString ?: ""
}
