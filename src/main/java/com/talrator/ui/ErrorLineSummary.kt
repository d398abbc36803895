/*
 * Formats an error pair as "line: message", keeping at most 80 message characters.
 */
package com.talrator.ui

internal val ErrorLineSummary: (Pair<Int, String>) -> CharSequence = { "${it.first}: ${it.second.take(80)}" }
