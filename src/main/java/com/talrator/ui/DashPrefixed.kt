/*
 * Turns a line into a Markdown list item by putting a dash before it.
 */
package com.talrator.ui

internal object DashPrefixed : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = "- " + line
}
