// Stand-in for IntelliJ IDEA: com.intellij.openapi.editor.event (document and caret events, the multicaster).
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor

abstract class DocumentEvent {
    abstract val document: Document
    abstract val offset: Int
    abstract val oldLength: Int
    abstract val newLength: Int
    abstract val newFragment: CharSequence
}

interface DocumentListener {
    fun documentChanged(event: DocumentEvent) {}
}

/**
 * This event carries only the editor; IntelliJ's CaretEvent also gives the caret and its old and
 * new positions.
 */
class CaretEvent(val editor: Editor)

interface CaretListener {
    fun caretPositionChanged(event: CaretEvent) {}
}

interface EditorEventMulticaster {
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
    fun addCaretListener(listener: CaretListener, parentDisposable: Disposable)
}
