/*
 * Chat panel tied to one project: it previews proposed file contents in a diff, writes them to
 * disk, reads existing IDE errors and undoes edits from checkpoints. Before each write,
 * applyEditToFile stores the file's prior text in the shared checkpoints, and revertLast rolls
 * back one step on a background thread and then refreshes the file system. The companion map keeps
 * one panel per project, and dispose removes it. Two text classifiers decide whether user input is
 * an image request or small talk.
 */
package com.talrator.ui

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JPanel

// Members used here that are declared elsewhere in this class:
//   private val ACTION_RE: Regex
//   private val IMG_INTENT_RE: Regex
//   private val IMG_CODE_RE: Regex
//   private val GREET_RE: Regex
//   private val TASK_HINT_RE: Regex
//   fun postType(type: String, build: JsonObject.() -> Unit)
//   fun bg(block: () -> Unit)
class MkChatPanel(val project: Project) : JPanel(BorderLayout()), Disposable {

    /**
     * Shared by applyEditToFile, which saves prior contents, and revertLast, which restores them.
     */
    private val checkpoints = Checkpoints.create(project)

    fun revertLast() {
        bg {
            // Undoes one step, and the result is posted as the info text.
            val r = checkpoints.revert(1)
            ApplicationManager.getApplication().invokeLater {
                // Runs later on the UI thread and refreshes the whole project tree recursively,
                // using the working directory when basePath is null.
                VfsUtil.markDirtyAndRefresh(false, true, true, File(project.basePath ?: "."))
            }
            postType("info") { addProperty("text", r) }
        }
    }

    // --- IDE hatası yakalama: dosyadaki mevcut hatalar ---

    private fun collectIdeErrors(vf: VirtualFile, panel: MkChatPanel, out: ArrayList<Pair<Int, String>>) {
        // Yalnız belleğe yüklenmiş belgede (getCachedDocument) ve ERROR seviyesinde; en çok 8 hata.
        val doc = FileDocumentManager.getInstance().getCachedDocument(vf) ?: return
        // Returns highlights at ERROR severity or higher, and entries without a description are
        // dropped before the limit is applied.
        val hs = DaemonCodeAnalyzerImpl.getHighlights(doc, HighlightSeverity.ERROR, panel.project)
        for (h in hs.filter { it.description != null }.take(8))
            // Converts the zero-based offset line to one-based, so an error on line index 4 is
            // reported as 5.
            out.add((doc.getLineNumber(h.startOffset) + 1) to h.description)
    }

    private fun showEditPreview(file: File, panel: MkChatPanel, content: String) {
        try {
            val dcf = DiffContentFactory.getInstance()
            // A new file has no virtual file, so the left side is empty text and the title gains
            // the new-file suffix.
            val vfExisting = if (file.exists()) LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file) else null
            val left = if (vfExisting != null) dcf.create(panel.project, vfExisting) else dcf.create("")
            val type = FileTypeManager.getInstance().getFileTypeByFileName(file.name)
            // The file type is taken from the name so the proposed side is highlighted like the
            // real file.
            val right = dcf.create(panel.project, content, type)
            DiffManager.getInstance().showDiff(panel.project,
                SimpleDiffRequest("Apex önerisi: ${file.name}${if (vfExisting == null) " (yeni dosya)" else ""}", left, right, "Mevcut", "Öneri"))
        } catch (e: Exception) {
            // Failures are posted to the chat as an error rather than thrown.
            panel.postType("error") { addProperty("text", e.message ?: e.toString()) }
        }
    }

    private fun applyEditToFile(file: File, panel: MkChatPanel, content: String, path: String) {
        try {
            val lfs = LocalFileSystem.getInstance()
            val fdm = FileDocumentManager.getInstance()
            var vf = lfs.refreshAndFindFileByIoFile(file)
            // Canlı belgeyi al (editörde açık olabilir) ve checkpoint'e al
            val before = vf?.let { fdm.getDocument(it)?.text ?: file.readText() }
            panel.checkpoints.save(file.path, before)

            // Document and file-system writes must run inside a write command, which also makes
            // them undoable.
            WriteCommandAction.runWriteCommandAction(panel.project) {
                if (vf == null) {
                    // Creates any missing parent directories before creating the file itself.
                    val dir = VfsUtil.createDirectoryIfMissing(file.parentFile.path)
                    vf = dir?.createChildData(panel, file.name)
                }
                // vf is a captured var, so it is copied to a val to allow the null check to
                // smart-cast.
                val v = vf
                if (v != null) {
                    val doc = fdm.getDocument(v)
                    // Writing through the document keeps open editors in sync, and the save then
                    // pushes it to disk.
                    if (doc != null) { doc.setText(content); fdm.saveDocument(doc) }
                    else VfsUtil.saveText(v, content)
                }
            }
            vf?.let { FileEditorManager.getInstance(panel.project).openFile(it, true) }
            panel.postType("editApplied") { addProperty("path", path) }
        } catch (e: Exception) {
            panel.postType("error") { addProperty("text", e.message ?: e.toString()) }
        }
    }

    /** Tek bir insert/replace kod yazımını geri alınabilir tek adım yap. */
    private fun applyCodeWrite(panel: MkChatPanel, label: String, block: () -> Unit) {
        // The named command groups every change in block into a single undo step.
        WriteCommandAction.runWriteCommandAction(panel.project, "Apex: kod uygula", null, Runnable { block() })
        panel.postType("progress") { addProperty("text", "✅ $label (Ctrl/⌘+Z ile geri al)") }
    }

    override fun dispose() {
        // Two-argument remove drops the entry only if it still maps to this panel, so a newer
        // panel for the same project stays registered.
        instances.remove(project, this)
    }

    companion object {
        private val instances = ConcurrentHashMap<Project, MkChatPanel>()

        /** Açık sohbet paneli varsa onu döndürür. */
        fun of(project: Project): MkChatPanel? = instances[project]

        /** Görsel isteği mi: makul uzunlukta, komut değil, kod ibaresi yok ve görsel niyeti var. */
        private fun isImageRequest(text: String): Boolean {
            val t = text.trim()
            // The trimmed text must be 6 to 600 characters long, and a leading slash marks a
            // command, as in "/image cat".
            if (t.length < 6 || t.length > 600 || t.startsWith("/")) return false
            // Code wording wins over image intent.
            if (IMG_CODE_RE.containsMatchIn(t)) return false
            return IMG_INTENT_RE.containsMatchIn(t)
        }

        /** Chitchat tespiti: kısa selamlaşma/sohbet mi. Eylem veya görev
         *  ibaresi varsa ya da beşten çok kelime varsa kesin false. */
        private fun isChitchat(text: String): Boolean {
            val t = text.trim().lowercase()
            // Anything longer than 60 characters is never treated as chitchat.
            if (t.isEmpty() || t.length > 60) return false
            if (ACTION_RE.containsMatchIn(t)) return false
            if (TASK_HINT_RE.containsMatchIn(t)) return false
            // Splitting on whitespace, "hey there how are you doing" gives six words and returns
            // false.
            val words = t.split(Regex("""\s+""")).filter { it.isNotBlank() }
            if (words.size > 5) return false
            return GREET_RE.containsMatchIn(t)
        }
    }

    /**
     * fixedMsg is nullable while brief is always present.
     */
    private class HealResult(val fixedMsg: String?, val brief: String)

    private class TurnInfo(val q: String, val steps: List<String>, val a: String)
}
