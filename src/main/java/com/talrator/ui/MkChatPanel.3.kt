/*
 * Binds a Swing panel to one stored chat and lets the user rewind or retry earlier turns, undo the
 * last turn's file edits, check edited files for errors and run memory and lesson slash commands.
 * Agent tools write files through writeNow, which first saves the previous content into the
 * per-chat Checkpoints store. Rewind and undo later restore files from the checkpoint ids attached
 * to user messages. After any restore the VFS is refreshed and the outcome is reported to the view
 * as typed messages.
 */
package com.talrator.ui

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import java.awt.BorderLayout
import java.io.File
import javax.swing.JPanel

class MkChatPanel(
    private val project: Project,
    private var chat: StoredChat
) : JPanel(BorderLayout()), Disposable {

    /**
     * One Checkpoints instance keyed by the chat id is shared by writeNow (save) and by rewind,
     * undo and onRevert (revert), so snapshots and restores refer to the same store.
     */
    private val checkpoints = Checkpoints(project, chat.id)

    /** Son ajan gönderimlerinin modu — rewind'te yeniden göndermek için. */
    private var lastAgent = true

    // --- Geri alma / yeniden üret ---

    /** Metni [text] olan [occ]. kullanıcı mesajına geri sarar; dosyaları checkpoint'lerden geri yükler. */
    private fun rewind(text: String, occ: Int, retry: Boolean) {
        // Finds the index of the occ-th (zero-based) user message whose text equals text exactly;
        // for example, occ=1 with matching user messages at indices 2 and 6 gives idx=6.
        var idx = -1
        var seen = 0
        for ((i, msg) in chat.messages.withIndex()) {
            if (msg.role != "user" || msg.text != text) continue
            if (seen == occ) {
                idx = i
                break
            }
            seen++
        }
        if (idx < 0) {
            postType("error") { it.addProperty("text", "Mesaj bulunamadı.") }
            return
        }
        // Collects the checkpoint ids of the target user message and every later one, so every
        // file change from that turn onward is reverted.
        val ids = chat.messages.drop(idx)
            .filter { it.role == "user" && it.cp != null }
            .map { it.cp!! }
        // The first element of revertIds' result is used as the count of restored files; with no
        // ids the call is skipped and the count is 0.
        val n = if (ids.isEmpty()) 0 else checkpoints.revertIds(ids).first
        // Drops the target message and everything after it, then persists the shorter history
        // before the view is rebuilt.
        chat.messages = chat.messages.take(idx).toMutableList()
        ChatStore.save(chat)
        refreshVfs()
        // Rebuilds the view from the remaining messages, or clears it when rewinding to the first
        // message left none.
        if (chat.messages.isNotEmpty()) restore() else postType("clear")
        val note = if (n > 0) " ($n dosya eski haline döndü)" else ""
        // Without retry the text only goes back into the input; with retry it is echoed and resent
        // using the mode of the last send.
        if (!retry) {
            postType("prefill") { it.addProperty("text", text) }
            postType("progress") { it.addProperty("text", "Geri alındı$note") }
        } else {
            postType("echoUser") { it.addProperty("text", text) }
            postType("progress") { it.addProperty("text", "Yeniden gönderiliyor$note") }
            handleUser(JsonObject().apply {
                addProperty("text", text)
                addProperty("agentMode", lastAgent)
            })
        }
    }

    /** Son kullanıcı mesajının checkpoint'ini geri alır. */
    private fun undoLastTurn() {
        // Only the most recent user message's checkpoint is reverted; a null cp or zero restored
        // files reports that there is nothing to undo and skips the VFS refresh.
        val cp = chat.messages.lastOrNull { it.role == "user" }?.cp
        val n = if (cp == null) 0 else checkpoints.revertIds(listOf(cp)).first
        if (n == 0) {
            postType("info") { it.addProperty("text", "Geri alınacak değişiklik yok.") }
            return
        }
        refreshVfs()
        postType("info") { it.addProperty("text", "$n dosya geri alındı.") }
    }

    /** Dosyalardaki sözdizimi / analiz hatalarını toplar. */
    private fun syntaxErrors(files: Collection<File>): List<String> {
        val out = mutableListOf<String>()
        // 1. Parse hataları (sözdizimi)
        try {
            // Documents are committed on the UI thread so that PSI reflects the latest edits
            // before it is read inside the read action.
            ApplicationManager.getApplication().invokeAndWait {
                PsiDocumentManager.getInstance(project).commitAllDocuments()
            }
            ReadAction.run<RuntimeException> {
                val vfsMgr = LocalFileSystem.getInstance()
                for (f in files.take(8)) {
                    val vf = vfsMgr.findFileByIoFile(f) ?: continue
                    val psi = PsiManager.getInstance(project).findFile(vf) ?: continue
                    val doc = PsiDocumentManager.getInstance(project).getDocument(psi)
                    for (err in PsiTreeUtil
                        .collectElementsOfType(psi, PsiErrorElement::class.java).take(3)) {
                        val ln = (doc?.getLineNumber(err.textOffset) ?: 0) + 1
                        out.add("${f.name}:$ln ${err.errorDescription}")
                    }
                }
            }
        } catch (_: Throwable) {}
        // Parse errors take priority; the daemon fallback runs only when none were found.
        if (out.isNotEmpty()) return out
        // 2. Yedek: açık editörlerden gerçek analiz hataları (+2 sn)
        try {
            // Only the first 4 files that are open in an editor are checked, because the cached
            // document read below exists only for those.
            val open = files.take(4).filter {
                val vf = LocalFileSystem.getInstance().findFileByIoFile(it) ?: return@filter false
                FileEditorManager.getInstance(project).isFileOpen(vf)
            }
            if (open.isNotEmpty()) {
                ApplicationManager.getApplication().invokeAndWait {
                    DaemonCodeAnalyzer.getInstance(project).restart()
                }
                // The calling thread sleeps two seconds so the restarted daemon has time to
                // produce highlights; if analysis is slower, nothing may be found.
                Thread.sleep(2000)
                ReadAction.run<RuntimeException> {
                    for (f in open) {
                        val vf = LocalFileSystem.getInstance().findFileByIoFile(f) ?: continue
                        val doc = FileDocumentManager.getInstance()
                            .getCachedDocument(vf) ?: continue
                        for (h in DaemonCodeAnalyzerImpl
                            .getHighlights(doc, HighlightSeverity.ERROR, project)
                            .filter { it.description != null }.take(3)) {
                            // Reports only highlights that have a description, at most 3 per file,
                            // formatted as name:line message.
                            out.add("${f.name}:${doc.getLineNumber(h.startOffset) + 1} ${h.description}")
                        }
                    }
                }
            }
        } catch (_: Throwable) {}
        return out
    }

    /**
     * Returns the selected editor's file as a java.io.File, or null when no editor is selected or
     * the read fails.
     */
    private fun activeIoFile(): File? = try {
        ReadAction.compute<File?, RuntimeException> {
            FileEditorManager.getInstance(project).selectedTextEditor
                ?.virtualFile?.let { File(it.path) }
        }
    } catch (_: Throwable) { null }

    private fun newTools(): AgentTools = AgentTools(project).apply {
        onWrite = { file, content -> writeNow(file, content) }
        onProblems = { path -> problemsText(path) }
        activeFile = { activeIoFile() }
        onTodo = { items, done ->
            postType("todo") {
                it.add("items", JsonArray().apply { items.forEach { s -> add(s) } })
                it.add("done", JsonArray().apply { done.forEach { d -> add(d) } })
            }
        }
        // A step count of zero or less is mapped to 9999 before reverting; the VFS is refreshed
        // after every revert.
        onRevert = { steps -> checkpoints.revert(if (steps <= 0) 9999 else steps).also { refreshVfs() } }
    }

    /** Dosyayı yaz + önceki içeriği checkpoint'e kaydet. */
    private fun writeNow(file: File, content: String) {
        ApplicationManager.getApplication().invokeAndWait {
            val vfsMgr = LocalFileSystem.getInstance()
            val docMgr = FileDocumentManager.getInstance()
            // If the file cannot be found in the VFS, the write is skipped and no checkpoint is
            // saved.
            val vf = vfsMgr.refreshAndFindFileByIoFile(file) ?: return@invokeAndWait
            // The previous content comes from the in-memory document, which may hold unsaved
            // edits, and falls back to the file on disk.
            val before = docMgr.getDocument(vf)?.text ?: file.readText()
            // The snapshot is saved before the write command, so the checkpoint holds the
            // pre-write content.
            checkpoints.save(file.path, before)
            WriteCommandAction.runWriteCommandAction(project) {
                val doc = docMgr.getDocument(vf)
                // An open document is replaced and saved to disk; without one, the text is written
                // directly through the VFS.
                if (doc != null) { doc.setText(content); docMgr.saveDocument(doc) }
                else VfsUtil.saveText(vf, content)
            }
        }
    }

    // --- Slash komutları (/hafiza hafıza göster · /unut N sil) ---
    private fun handleSlash(text: String): Boolean {
        // Commands are matched on the trimmed text, ignoring case; returning true means the input
        // was handled here.
        val t = text.trim()
        // /hafıza, /hafiza or /memory list memory items numbered from 1, the same numbers /unut
        // accepts.
        if (t.matches(Regex("^/(haf[ıi]za|memory)$", RegexOption.IGNORE_CASE))) {
            val mem = ChatStore.memory()
            val lines = listOf("🧠 **Hafızam**", "") +
                (if (mem.isEmpty()) listOf("_(boş)_")
                else mem.mapIndexed { i, m -> "${i + 1}. $m" }) +
                listOf("", "Silmek için: `/unut 2` veya `/unut hepsi`")
            postType("response") {
                it.add("lines", JsonArray().apply { lines.forEach { l -> add(l) } })
            }
            return true
        }
        if (t.matches(Regex("^/(dersler|lessons)$", RegexOption.IGNORE_CASE))) {
            val ls = ChatStore.lessons()
            val lines = listOf("🧠 **Öğrendiklerim**", "") +
                (if (ls.isEmpty()) listOf("_(henüz ders yok)_")
                else ls.mapIndexed { i, l ->
                    "${i + 1}. [${l.kind}${if (l.project != null) "·proje" else ""}] ${l.text}"
                }) +
                listOf("", "Silmek için: `/ders-unut 2` veya `/ders-unut hepsi`")
            postType("response") {
                it.add("lines", JsonArray().apply { lines.forEach { l -> add(l) } })
            }
            return true
        }
        // One non-space token is passed as is to forgetLesson, for example "2" or "hepsi";
        // /ders-unut cannot match the /unut pattern below because of the leading ^/unut.
        Regex("^/ders-unut\\s+(\\S+)$", RegexOption.IGNORE_CASE).find(t)?.let {
            val ok = ChatStore.forgetLesson(it.groupValues[1])
            postType("response") {
                it.add("lines", JsonArray().apply {
                    add(if (ok) "🗑️ Ders(ler) silindi." else "Silinecek ders bulunamadı.")
                })
            }
            return true
        }
        Regex("^/unut\\s+(\\S+)$", RegexOption.IGNORE_CASE).find(t)?.let {
            val ok = ChatStore.forget(it.groupValues[1])
            postType("response") {
                it.add("lines", JsonArray().apply {
                    add(if (ok) "🗑️ Hafıza silindi." else "Silinecek madde bulunamadı.")
                })
            }
            return true
        }
        // Any other input is not handled as a slash command here.
        return false
    }
}
