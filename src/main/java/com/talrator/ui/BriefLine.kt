/*
 * Formats a line number and its text as an indented line; for example, (12, text) becomes "  satır
 * 12: " followed by at most 140 characters of the text.
 */
package com.talrator.ui

internal object BriefLine : (Pair<Int, String>) -> CharSequence {
    override fun invoke(pair: Pair<Int, String>): CharSequence = "  satır ${pair.first}: ${pair.second.take(140)}"
}
