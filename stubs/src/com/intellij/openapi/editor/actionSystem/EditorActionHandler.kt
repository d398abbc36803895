// Stand-in for IntelliJ IDEA: com.intellij.openapi.editor.actionSystem.EditorActionHandler (and the handler chains).
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

abstract class EditorActionHandler protected constructor() {
    protected open fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean = true
    protected open fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {}

    fun isEnabled(editor: Editor, caret: Caret?, dataContext: DataContext?): Boolean =
        isEnabledForCaret(editor, caret ?: editor.caretModel as Caret, dataContext)

    fun execute(editor: Editor, caret: Caret?, dataContext: DataContext?) = doExecute(editor, caret, dataContext)

    internal companion object {
        /** The head of each action's chain; the host puts plug-in handlers in front of the defaults below. */
        private val chains = ConcurrentHashMap<String, EditorActionHandler>(mapOf(
            "EditorTab" to object : EditorActionHandler() {
                override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
                    val s = editor.selectionModel
                    val (a, b) = if (s.hasSelection()) s.selectionStart to s.selectionEnd else editor.caretModel.offset to editor.caretModel.offset
                    WriteCommandAction.runWriteCommandAction(editor.project) {
                        // Tab puts one literal tab character in place of the selection, or at the
                        // caret, and moves the caret past it; IntelliJ's Tab handler indents by
                        // the code style settings instead.
                        editor.document.replaceString(a, b, "\t")
                        editor.caretModel.moveToOffset(a + 1)
                    }
                }
            },
            "EditorEscape" to object : EditorActionHandler() {
                // Escape only moves the caret back to its own offset; IntelliJ's Escape handler
                // also drops the selection and extra carets.
                override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) =
                    editor.caretModel.moveToOffset(editor.caretModel.offset)
            },
        ))

        fun handler(actionId: String): EditorActionHandler = chains.getOrPut(actionId) { object : EditorActionHandler() {} }

        /** Puts a handler first in the chain; `make` gets the handler it wraps. */
        fun installFirst(actionId: String, make: (EditorActionHandler) -> EditorActionHandler) {
            chains[actionId] = make(handler(actionId))
        }
    }
}
