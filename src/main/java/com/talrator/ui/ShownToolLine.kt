/*
 * Formats a tool line as a Markdown list item with a wrench emoji and inline code.
 */
package com.talrator.ui

internal object ShownToolLine : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = "- 🔧 `$line`"
}
