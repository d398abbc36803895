/*
 * Wraps the Tab handler that was registered before it. The action stays enabled while Ghost.has
 * reports a suggestion, and doExecute consumes the key only when Ghost.accept returns true,
 * otherwise running the wrapped handler.
 */
package com.talrator.ui

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/** Tab accepts a visible ghost; otherwise runs the previous action. */
class GhostTabHandler(private val original: EditorActionHandler) : EditorActionHandler() {
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean =
        Ghost.has(editor) || original.isEnabled(editor, caret, dataContext)

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        if (Ghost.accept(editor)) return
        original.execute(editor, caret, dataContext)
    }
}
