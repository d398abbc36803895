/*
 * Turns a JSON element into its string value, with the (JsonElement) -> CharSequence shape that
 * joinToString takes.
 */
package com.talrator.ui

import com.google.gson.JsonElement

/** Sağlayıcı adlarını eşler. */
private object ProviderNameMapper : (JsonElement) -> CharSequence {
    override fun invoke(it: JsonElement): CharSequence {
        return it.asString
    }
}
