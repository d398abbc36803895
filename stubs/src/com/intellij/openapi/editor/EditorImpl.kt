// Stand-in for IntelliJ IDEA: the Swing editor behind com.intellij.openapi.editor.Editor.
package com.intellij.openapi.editor

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.onEdt
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.text.AbstractDocument
import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter

/**
 * A JTextArea that mirrors a DocumentImpl both ways: typing goes into the Document (so its listeners
 * see it), and Document edits are copied back into the text area. Inlays are painted over the text by
 * their renderers; each error the stand-in analysis finds is underlined in red.
 */
internal class EditorImpl(override val document: DocumentImpl, override val project: Project?, override val virtualFile: VirtualFile?) : Editor {
    @Volatile private var released = false
    private var syncing = false
    val inlays = CopyOnWriteArrayList<InlayImpl<*>>()
    /** Gives actions run from this editor's keys their data (project, editor, file); the host sets it. */
    var dataContext: DataContext? = null

    val area: JTextArea = object : JTextArea() {
        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            paintErrors(g)
            paintInlays(g)
        }
    }

    private val docListener = object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
            moveInlays(event)
            if (SwingUtilities.isEventDispatchThread()) mirror(event) else SwingUtilities.invokeLater { resync() }
        }
    }

    init {
        area.font = Font(Font.MONOSPACED, Font.PLAIN, 13)
        area.tabSize = 4
        area.text = document.text
        area.caretPosition = 0
        (area.document as AbstractDocument).documentFilter = object : DocumentFilter() {
            override fun insertString(fb: FilterBypass, offset: Int, string: String?, attr: AttributeSet?) =
                if (syncing) super.insertString(fb, offset, string, attr) else route(offset, 0, string ?: "")
            override fun remove(fb: FilterBypass, offset: Int, length: Int) =
                if (syncing) super.remove(fb, offset, length) else route(offset, length, "")
            override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) =
                if (syncing) super.replace(fb, offset, length, text, attrs) else route(offset, length, text ?: "")
        }
        document.listeners += docListener
        area.addCaretListener { if (!released) EditorFactory.impl.fireCaret(CaretEvent(this)) }
        // Only Tab and Escape go through editor action handlers in this stub, and other keys,
        // typing included, change the text area directly; IntelliJ also runs typed characters and
        // keys such as Enter and Backspace through their handlers.
        bind("TAB", "EditorTab")
        bind("ESCAPE", "EditorEscape")
        area.inputMap.put(KeyStroke.getKeyStroke("control Z"), "stand-in-undo")
        area.actionMap.put("stand-in-undo", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                val at = document.undoLast()
                if (at >= 0) area.caretPosition = at.coerceAtMost(area.document.length)
            }
        })
    }

    /** The key runs the registered handler chain for the action id (plug-in handlers first, then the default effect). */
    private fun bind(key: String, actionId: String) {
        area.inputMap.put(KeyStroke.getKeyStroke(key), actionId)
        area.actionMap.put(actionId, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) = runAction(actionId, dataContext)
        })
    }

    /** Runs the head of the action's handler chain at the caret, when it is enabled there. */
    fun runAction(actionId: String, ctx: DataContext?) {
        val h = EditorActionHandler.handler(actionId)
        if (h.isEnabled(this, caretModel, ctx)) h.execute(this, caretModel, ctx)
    }

    /** A user edit in the text area becomes a Document edit, which the listener copies back. */
    private fun route(offset: Int, length: Int, text: String) {
        document.replaceString(offset, offset + length, text)
    }

    private fun mirror(e: DocumentEvent) {
        syncing = true
        try {
            (area.document as AbstractDocument).replace(e.offset, e.oldLength, e.newFragment.toString(), null)
        } catch (_: Exception) {
            resync()
        } finally {
            syncing = false
        }
        area.repaint()
    }

    private fun resync() {
        val t = document.text
        if (area.text == t) return area.repaint()
        val caret = area.caretPosition
        syncing = true
        try { area.text = t } finally { syncing = false }
        area.caretPosition = caret.coerceAtMost(t.length)
    }

    private fun moveInlays(e: DocumentEvent) {
        val delta = e.newLength - e.oldLength
        for (i in inlays) {
            if (i.offset > e.offset + e.oldLength || (i.offset == e.offset + e.oldLength && e.oldLength > 0) ||
                (i.offset == e.offset && e.oldLength == 0 && !i.relatesToPrecedingText)) i.offset += delta
            else if (i.offset > e.offset) i.offset = e.offset
        }
    }

    private fun rectAt(offset: Int): Rectangle? = try {
        area.modelToView2D(offset.coerceIn(0, area.document.length))?.bounds
    } catch (_: Exception) { null }

    private fun paintErrors(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.color = Color.RED
        for (h in DaemonCodeAnalyzerImpl.analyze(document)) {
            val a = rectAt(h.startOffset) ?: continue
            val b = rectAt(maxOf(h.endOffset, h.startOffset + 1)) ?: continue
            val y = a.y + a.height - 2
            val end = if (b.y == a.y) maxOf(b.x, a.x + 6) else area.width
            var x = a.x
            while (x < end) { g2.drawLine(x, y, x + 2, y + 2); g2.drawLine(x + 2, y + 2, x + 4, y); x += 4 }
        }
        g2.dispose()
    }

    private fun paintInlays(g: Graphics) {
        for (i in inlays) {
            val r = rectAt(i.offset) ?: continue
            val w = i.renderer.calcWidthInPixels(i)
            val h = i.renderer.calcHeightInPixels(i)
            // Inlays are painted over the text and take no room of their own: a block inlay covers
            // part of the line below or above it, and an inline one covers the characters at its
            // offset. In IntelliJ, block inlays get their own vertical space between lines and
            // inline ones push the following text aside.
            val region = if (i.block) Rectangle(area.insets.left, r.y + (if (i.showAbove) -h else lineHeight), maxOf(w, 1), h)
                         else Rectangle(r.x, r.y, w, lineHeight)
            val g2 = g.create() as Graphics2D
            g2.color = area.background
            g2.fillRect(region.x, region.y, region.width, region.height)
            i.renderer.paint(i, g2, region, TextAttributes())
            g2.dispose()
        }
    }

    fun release() {
        released = true
        document.listeners -= docListener
        inlays.forEach { it.dispose() }
    }

    override val contentComponent: JComponent get() = area
    override val lineHeight: Int get() = area.getFontMetrics(area.font).height
    override val isDisposed: Boolean get() = released
    override val editorKind: EditorKind get() = EditorKind.MAIN_EDITOR

    inner class CaretImpl : CaretModel, Caret {
        override val offset: Int get() = onEdt { area.caretPosition }
        /**
         * There is always exactly one caret here, whereas IntelliJ editors can hold several carets
         * at once.
         */
        override val caretCount: Int get() = 1
        override fun moveToOffset(offset: Int) = onEdt {
            if (area.text.length != document.textLength) resync()
            area.caretPosition = offset.coerceIn(0, area.document.length)
        }
    }

    override val caretModel = CaretImpl()

    override val selectionModel = object : SelectionModel {
        override fun hasSelection(): Boolean = selectionStart != selectionEnd
        override val selectionStart: Int get() = onEdt { area.selectionStart }
        override val selectionEnd: Int get() = onEdt { area.selectionEnd }
        override val selectedText: String? get() = onEdt { area.selectedText }
    }

    override val scrollingModel = object : ScrollingModel {
        override fun scrollToCaret(scrollType: ScrollType) = onEdt {
            rectAt(area.caretPosition)?.let { r ->
                r.grow(0, (area.visibleRect.height / 2).coerceAtLeast(0))
                area.scrollRectToVisible(r)
            }
            Unit
        }
    }

    override val inlayModel = object : InlayModel {
        override fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T>? =
            add(InlayImpl(this@EditorImpl, offset, relatesToPrecedingText, false, false, renderer))

        override fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, renderer: T): Inlay<T>? =
            add(InlayImpl(this@EditorImpl, offset, relatesToPrecedingText, true, showAbove, renderer))

        private fun <T : EditorCustomElementRenderer> add(i: InlayImpl<T>): Inlay<T>? {
            if (released || i.offset !in 0..document.textLength) return null
            inlays += i
            area.repaint()
            return i
        }
    }

    override val settings = object : EditorSettings {
        // The project argument is ignored and the text area's fixed tab size of 4 is returned,
        // whereas IntelliJ takes the tab size from the code style settings for the project.
        override fun getTabSize(project: Project?): Int = area.tabSize
    }

    override val colorsScheme = object : EditorColorsScheme {
        // Every font type gets the text area's plain font, whereas IntelliJ returns bold, italic
        // and bold-italic variants for those keys.
        override fun getFont(key: EditorFontType): Font = area.font
    }
}

internal class InlayImpl<T : EditorCustomElementRenderer>(
    override val editor: EditorImpl, @Volatile var offset: Int, val relatesToPrecedingText: Boolean,
    val block: Boolean, val showAbove: Boolean, val renderer: T,
) : Inlay<T> {
    override fun dispose() {
        if (editor.inlays.remove(this)) editor.area.repaint()
    }
}
