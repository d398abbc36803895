/*
 * Wraps a single document replacement as a no-argument function, so the edit can be handed to code
 * that runs it later.
 */
package com.talrator.ui

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.SelectionModel

/** Replaces the current selection with the snippet; with no selection this inserts at the caret. */
internal class ApplyCodeReplaceSelection(
    private val doc: Document,
    private val sel: SelectionModel,
    private val snippet: String,
) : () -> Unit {
    /**
     * Offsets are read from the selection model when this runs, not at construction, so they
     * reflect the selection at that moment.
     */
    override fun invoke() { doc.replaceString(sel.selectionStart, sel.selectionEnd, snippet) }
}
