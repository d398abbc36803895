// Stand-in for IntelliJ IDEA: com.intellij.openapi.editor (Document, Editor and its models, EditorFactory, inlays).
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorEventMulticaster
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Graphics
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

interface Document {
    val text: String
    fun getText(range: TextRange): String
    val textLength: Int
    val lineCount: Int
    fun getLineNumber(offset: Int): Int
    fun getLineStartOffset(line: Int): Int
    fun getLineEndOffset(line: Int): Int
    fun insertString(offset: Int, s: CharSequence)
    fun replaceString(start: Int, end: Int, s: CharSequence)
    fun setText(text: CharSequence)
    fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker
}

interface Editor {
    val document: Document
    val caretModel: CaretModel
    val selectionModel: SelectionModel
    val scrollingModel: ScrollingModel
    val inlayModel: InlayModel
    val settings: EditorSettings
    val colorsScheme: EditorColorsScheme
    val contentComponent: JComponent
    val lineHeight: Int
    val project: Project?
    val isDisposed: Boolean
    val editorKind: EditorKind
    val virtualFile: VirtualFile?
}

interface Caret

interface CaretModel {
    val offset: Int
    val caretCount: Int
    fun moveToOffset(offset: Int)
}

interface SelectionModel {
    fun hasSelection(): Boolean
    val selectionStart: Int
    val selectionEnd: Int
    val selectedText: String?
}

interface ScrollingModel {
    fun scrollToCaret(scrollType: ScrollType)
}

/**
 * Only CENTER is defined here, whereas IntelliJ's ScrollType also has RELATIVE, MAKE_VISIBLE,
 * CENTER_UP and CENTER_DOWN.
 */
enum class ScrollType { CENTER }

/**
 * Only MAIN_EDITOR is defined here, whereas IntelliJ's EditorKind also has values such as CONSOLE,
 * PREVIEW and DIFF.
 */
enum class EditorKind { MAIN_EDITOR }

interface EditorSettings {
    fun getTabSize(project: Project?): Int
}

interface EditorCustomElementRenderer {
    fun calcWidthInPixels(inlay: Inlay<*>): Int
    fun calcHeightInPixels(inlay: Inlay<*>): Int = inlay.editor.lineHeight
    fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {}
}

interface Inlay<T : EditorCustomElementRenderer> : Disposable {
    val editor: Editor
}

interface InlayModel {
    fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T>?
    fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, renderer: T): Inlay<T>?
}

/** A range of the document; one made by createRangeMarker follows the edits and is invalid once an edit removes or straddles it. */
interface RangeMarker {
    val document: Document
    val startOffset: Int
    val endOffset: Int get() = startOffset
    val isValid: Boolean get() = true
    fun dispose() {}
}

abstract class EditorFactory {
    abstract val eventMulticaster: EditorEventMulticaster
    abstract fun getEditors(document: Document): Array<Editor>

    companion object {
        private val instance = EditorFactoryImpl()

        @JvmStatic
        fun getInstance(): EditorFactory = instance

        internal val impl: EditorFactoryImpl get() = instance
    }
}

internal class EditorFactoryImpl : EditorFactory() {
    val editors = CopyOnWriteArrayList<EditorImpl>()
    val documentListeners = CopyOnWriteArrayList<DocumentListener>()
    val caretListeners = CopyOnWriteArrayList<CaretListener>()

    override val eventMulticaster: EditorEventMulticaster = object : EditorEventMulticaster {
        override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
            documentListeners += listener
            Disposer.register(parentDisposable, object : Disposable { override fun dispose() { documentListeners -= listener } })
        }

        override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
            caretListeners += listener
            Disposer.register(parentDisposable, object : Disposable { override fun dispose() { caretListeners -= listener } })
        }
    }

    override fun getEditors(document: Document): Array<Editor> = editors.filter { it.document === document }.toTypedArray()

    fun createEditor(document: Document, project: Project?, file: VirtualFile?): EditorImpl =
        EditorImpl(document as DocumentImpl, project, file).also { editors += it }

    fun releaseEditor(editor: Editor) {
        editors -= editor as EditorImpl
        editor.release()
    }

    fun fireDocument(e: DocumentEvent) = documentListeners.forEach { l ->
        try { l.documentChanged(e) } catch (t: Throwable) { System.err.println("document listener failed: $t") }
    }

    fun fireCaret(e: CaretEvent) = caretListeners.forEach { l ->
        try { l.caretPositionChanged(e) } catch (t: Throwable) { System.err.println("caret listener failed: $t") }
    }
}
