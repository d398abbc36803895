// Stand-in for IntelliJ IDEA: the text store behind com.intellij.openapi.editor.Document.
package com.intellij.openapi.editor

import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange
import java.util.concurrent.CopyOnWriteArrayList

/** A Document over a StringBuilder: listeners first (editors), then EditorFactory's multicaster; edits kept for undo. */
internal class DocumentImpl(initial: CharSequence) : Document {
    private val sb = StringBuilder(initial.toString().replace("\r\n", "\n"))
    private var lineStarts: IntArray? = null
    val listeners = CopyOnWriteArrayList<DocumentListener>()
    private class Edit(val offset: Int, val old: String, val new: String)
    private val undo = ArrayDeque<Edit>()
    @Volatile var modificationStamp = 0L
        private set

    override val text: String get() = synchronized(this) { sb.toString() }
    override fun getText(range: TextRange): String = synchronized(this) { sb.substring(range.startOffset, range.endOffset) }
    override val textLength: Int get() = synchronized(this) { sb.length }
    override val lineCount: Int get() = starts().size

    private fun starts(): IntArray = synchronized(this) {
        lineStarts ?: run {
            val l = ArrayList<Int>().apply { add(0) }
            for (i in sb.indices) if (sb[i] == '\n') l.add(i + 1)
            l.toIntArray().also { lineStarts = it }
        }
    }

    override fun getLineNumber(offset: Int): Int {
        val s = starts()
        // Offsets outside the text are clamped here, whereas IntelliJ throws
        // IndexOutOfBoundsException for an offset below zero or past the end of the text.
        val i = s.binarySearch(offset.coerceIn(0, textLength))
        return if (i >= 0) i else -i - 2
    }

    override fun getLineStartOffset(line: Int): Int = starts()[line]
    override fun getLineEndOffset(line: Int): Int {
        val s = starts()
        return if (line + 1 < s.size) s[line + 1] - 1 else textLength
    }

    private inner class Marker(var start: Int, var end: Int) : RangeMarker {
        override val document: Document get() = this@DocumentImpl
        override val startOffset get() = start
        override val endOffset get() = end
        override var isValid = true
        override fun dispose() { markers.remove(this) }
    }
    private val markers = CopyOnWriteArrayList<Marker>()
    override fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker = Marker(startOffset, endOffset).also { markers += it }

    /** Edits before a marker move it, edits inside it resize it, an insertion at an empty marker leaves it before the text. */
    private fun moveMarkers(start: Int, end: Int, newLength: Int) {
        val d = newLength - (end - start)
        for (m in markers) when {
            end <= m.start && !(start == end && start == m.end) -> { m.start += d; m.end += d }
            start >= m.end -> {}
            start >= m.start && end <= m.end -> m.end += d
            else -> { m.isValid = false; markers.remove(m) }
        }
    }

    override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
    override fun setText(text: CharSequence) = replaceString(0, textLength, text)

    /**
     * Any thread may edit this stub's document, whereas IntelliJ requires edits to run inside a
     * write action and fails an assertion otherwise.
     */
    override fun replaceString(start: Int, end: Int, s: CharSequence) {
        // CRLF pairs become LF and a lone CR is kept, whereas IntelliJ's document rejects text
        // containing CR with an assertion error.
        val new = s.toString().replace("\r\n", "\n")
        val old: String
        synchronized(this) {
            require(start in 0..end && end <= sb.length) { "bad range $start..$end of ${sb.length}" }
            old = sb.substring(start, end)
            if (old == new) return
            sb.replace(start, end, new)
            moveMarkers(start, end, new.length)
            lineStarts = null
            modificationStamp++
            if (!UndoManager.undoing) undo.addLast(Edit(start, old, new))
            if (undo.size > 500) undo.removeFirst()
        }
        val e = object : DocumentEvent() {
            override val document: Document get() = this@DocumentImpl
            override val offset = start
            override val oldLength = old.length
            override val newLength = new.length
            override val newFragment: CharSequence = new
        }
        listeners.forEach { it.documentChanged(e) }
        EditorFactory.impl.fireDocument(e)
    }

    /** Reverts the last edit; returns the caret offset after it, or -1 when there is nothing to undo. */
    fun undoLast(): Int {
        val ed = synchronized(this) { undo.removeLastOrNull() } ?: return -1
        UndoManager.undoing = true
        try { replaceString(ed.offset, ed.offset + ed.new.length, ed.old) } finally { UndoManager.undoing = false }
        return ed.offset + ed.old.length
    }
}
