/*
 * Turns each string into a dash-prefixed list line, e.g. "x" becomes "- x".
 */
package com.talrator.ui

internal val MemoryLineFormatter: (String) -> CharSequence = { "- $it" }
