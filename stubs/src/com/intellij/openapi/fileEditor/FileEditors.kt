// Stand-in for IntelliJ IDEA: com.intellij.openapi.fileEditor (FileDocumentManager, FileEditorManager, FileEditor).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.SwingUtilities

/** One Document per file, made from the file's text on first request and kept. */
abstract class FileDocumentManager {
    abstract fun getFile(document: Document): VirtualFile?
    abstract fun getDocument(file: VirtualFile): Document?
    abstract fun getCachedDocument(file: VirtualFile): Document?
    abstract fun saveDocument(document: Document)

    companion object {
        private class Entry(val file: LocalVirtualFile, val doc: DocumentImpl, @Volatile var saved: String)
        private val byFile = ConcurrentHashMap<LocalVirtualFile, Entry>()

        private val instance = object : FileDocumentManager() {
            override fun getFile(document: Document): VirtualFile? = byFile.values.firstOrNull { it.doc === document }?.file
            override fun getCachedDocument(file: VirtualFile): Document? = byFile[file]?.doc

            override fun getDocument(file: VirtualFile): Document? {
                byFile[file]?.let { return it.doc }
                val f = (file as? LocalVirtualFile) ?: return null
                if (!f.file.isFile || file.fileType.isBinary) return null
                val text = f.file.readText().replace("\r\n", "\n")
                return byFile.computeIfAbsent(f) { Entry(f, DocumentImpl(text), text) }.doc
            }

            override fun saveDocument(document: Document) {
                val e = byFile.values.firstOrNull { it.doc === document } ?: return
                val t = document.text
                // The text is written with "\n" separators only, so a file read with "\r\n" comes
                // back with them changed; IntelliJ writes the file's own line separator back. The
                // file is also written even when it has no unsaved edits, which IntelliJ skips.
                e.file.file.writeText(t)
                e.saved = t
            }
        }

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance

        /** After the file changed on disk: a document without unsaved edits takes the new text. */
        internal fun reloadFromDisk(file: VirtualFile) {
            val e = byFile[file] ?: return
            if (!e.file.file.isFile) return
            val disk = e.file.file.readText().replace("\r\n", "\n")
            if (disk == e.saved) return
            val reload = Runnable { if (e.doc.text == e.saved) e.doc.setText(disk); e.saved = disk }
            if (SwingUtilities.isEventDispatchThread()) reload.run() else SwingUtilities.invokeAndWait(reload)
        }

        /** Writes every document with unsaved edits (the host calls it on exit and on save). */
        internal fun saveAll() = byFile.values.filter { it.doc.text != it.saved }.forEach { instance.saveDocument(it.doc) }
    }
}

interface FileEditor

/** The project's open editors, one per file; the host shows each in a tab (openListeners). */
abstract class FileEditorManager {
    abstract val selectedTextEditor: Editor?
    abstract val openFiles: Array<VirtualFile>
    abstract fun isFileOpen(file: VirtualFile): Boolean
    abstract fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor>

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.service(FileEditorManager::class.java) { FileEditorManagerImpl(project) }
    }
}

internal class FileEditorManagerImpl(private val project: Project) : FileEditorManager() {
    class Opened(val file: VirtualFile, val editor: EditorImpl) : FileEditor {
        val component: JComponent get() = editor.area
    }

    val opened = CopyOnWriteArrayList<Opened>()
    @Volatile var selected: Opened? = null
    /** Told when a file is opened or selected (focus = true); the host shows its tab. */
    val openListeners = CopyOnWriteArrayList<(Opened, Boolean) -> Unit>()
    val closeListeners = CopyOnWriteArrayList<(Opened) -> Unit>()

    override val selectedTextEditor: Editor? get() = selected?.editor
    override val openFiles: Array<VirtualFile> get() = opened.map { it.file }.toTypedArray()
    override fun isFileOpen(file: VirtualFile): Boolean = opened.any { it.file == file }

    override fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
        var result: Opened? = null
        val open = Runnable {
            val o = opened.firstOrNull { it.file == file } ?: run {
                val doc = FileDocumentManager.getInstance().getDocument(file) ?: return@Runnable
                Opened(file, EditorFactory.impl.createEditor(doc, project, file)).also { opened += it }
            }
            if (focusEditor || selected == null) selected = o
            openListeners.forEach { it(o, focusEditor) }
            result = o
        }
        if (SwingUtilities.isEventDispatchThread()) open.run() else SwingUtilities.invokeAndWait(open)
        return listOfNotNull<FileEditor>(result).toTypedArray()
    }

    fun close(o: Opened) {
        opened -= o
        if (selected === o) selected = opened.lastOrNull()
        EditorFactory.impl.releaseEditor(o.editor)
        closeListeners.forEach { it(o) }
    }
}
