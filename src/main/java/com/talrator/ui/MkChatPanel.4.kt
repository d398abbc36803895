/*
 * Chat panel logic that links IDE error detection to file repair. ideErrors reads syntax errors
 * for a file, first from PSI error elements and then from the open editor's red error-stripe
 * highlighters, and problemsText and healForTurn pass those errors on. healFile compares the
 * current text with known-good baselines from baselinesFor: recent working snapshots that snapGood
 * keeps in RAM, the git HEAD version, and a live file for archive paths. It writes a restore plan
 * and keeps it only if the IDE then reports fewer errors. startWatchOnce registers one debounced
 * document listener whose lifetime is tied to the panel's disposal.
 */
package com.talrator.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.Alarm
import java.awt.BorderLayout
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JPanel
import kotlin.text.Charsets
import kotlin.text.Regex

class MkChatPanel(private val project: Project) : JPanel(BorderLayout()), Disposable {

    /**
     * Used by problemsText to expand a user-given path into a File.
     */
    private var tools = AgentTools(project)

    /** Otomatik onarımlar da bu defterden geçer. */
    private val checkpoints = Checkpoints(project)

    /**
     * Dosya yolu → son başarılı çalışan içerikler (en yeni sonda, en çok 3).
     * RAM'de; IDE yeniden başlarsa sıfırlanır.
     */
    private val goodSnaps = ConcurrentHashMap<String, java.util.ArrayDeque<String>>()

    /** Metinde düzeltme niyeti olup olmadığını arar. */
    private val FIX_RE: Regex

    /**
     * Dosyanın bilinen-iyi içerikleri: önce son çalışan sürümler (en taze önce),
     * sonra git HEAD, dosya arşivdeyse asıl dosya.
     */
    private fun baselinesFor(f: File): List<Repair.Baseline> {
        // The list holds in-memory snapshots newest first, then git HEAD, then the live file, and
        // this order is the order passed to Repair.describeHunks and Repair.planRestore.
        val out = mutableListOf<Repair.Baseline>()
        // En yeni → en eski
        goodSnaps[f.path]?.let { q -> synchronized(q) { q.toList() } }?.asReversed()?.forEach {
            out += Repair.Baseline("son çalışan sürüm", it)
        }
        // Git'teki son işlenmiş hali de temel sayılır.
        val root = project.basePath ?: return out
        // Any failure while canonicalizing, running git or reading the live file keeps the
        // baselines already collected instead of propagating.
        try {
            val rootCanon = File(root).canonicalPath
            val canon = f.canonicalPath
            // Only files strictly inside the root get git and archive baselines. Adding the
            // separator to the prefix stops a sibling such as /proj2/A.kt from matching root
            // /proj.
            if (canon.startsWith(rootCanon + File.separator)) {
                // Git receives forward-slash relative paths, so C:\p\src\A.kt under root C:\p
                // becomes src/A.kt.
                val rel = canon.removePrefix(rootCanon + File.separator).replace('\\', '/')
                Git.show(root, "HEAD", rel)?.let { out += Repair.Baseline("git HEAD", it) }
                if (Repair.isArchivePath(rel)) {
                    // Of the candidates from Repair.liveCandidates, the first one that exists as a
                    // file under the root is read in full as one more baseline.
                    Repair.liveCandidates(rel).firstOrNull { File(rootCanon, it).isFile }
                        ?.let { out += Repair.Baseline("asıl dosya ($it)", File(rootCanon, it).readText()) }
                }
            }
        } catch (_: Exception) {}
        return out
    }

    /** Dosyanın çalışan içeriğini saklar (en çok 3; aynısı üst üste eklenmez). */
    private fun snapGood(f: File, text: String) {
        // All access to a deque's contents synchronizes on the deque itself, not on the map.
        val q = goodSnaps.getOrPut(f.path) { java.util.ArrayDeque() }
        // Consecutive identical texts are stored once, and a fourth distinct text drops the
        // oldest. For example, saving A, B, B, C, D leaves B, C, D.
        synchronized(q) { if (q.peekLast() != text) { q.addLast(text); while (q.size > 3) q.removeFirst() } }
        // Tek oturum binlerce dosya tutmasın
        if (goodSnaps.size > 150) goodSnaps.keys.firstOrNull()?.let { goodSnaps.remove(it) }
    }

    /** Projeye göreli yol; proje dışındaysa tam yol. */
    private fun relOfBase(f: File): String {
        // Root is empty only when canonicalization throws, and every path is then returned in
        // full.
        val root = try { File(project.basePath ?: "").canonicalPath } catch (_: Exception) { "" }
        val p = try { f.canonicalPath } catch (_: Exception) { f.path }
        // Uses the same separator-suffixed prefix test as baselinesFor: root /p and file
        // /p/src/A.kt give src/A.kt.
        return if (root.isNotEmpty() && p.startsWith(root + File.separator)) {
            p.removePrefix(root + File.separator)
        } else p
    }

    /** Varsa KAYDEDİLMEMİŞ bellek içeriği, yoksa diskteki içerik. */
    private fun docText(f: File): String? = try {
        // Runs inside a read action. An open unsaved document takes precedence over disk bytes,
        // which are decoded as UTF-8. No virtual file or any failure gives null, which healFile
        // treats as nothing to repair.
        com.intellij.openapi.application.ReadAction.compute<String?, Throwable> {
            val vf = LocalFileSystem.getInstance().findFileByIoFile(f) ?: return@compute null
            FileDocumentManager.getInstance().getCachedDocument(vf)?.text
                ?: try { String(vf.contentsToByteArray(), Charsets.UTF_8) } catch (_: Exception) { null }
        }
    } catch (_: Throwable) { null }

    /**
     * IDE'nin gördüğü dil/syntax hataları (satır, açıklama) — derlemez.
     * Önce PSI hata öğeleri okunur; bulunmazsa ve dosya açıksa editör işaretlerine bakılır.
     */
    private fun ideErrors(f: File, wait: Boolean): List<Pair<Int, String>> {
        val out = mutableListOf<Pair<Int, String>>()
        try {
            // Pending document edits are committed on the UI thread first, so the PSI tree
            // reflects unsaved typing before error elements are collected.
            com.intellij.openapi.application.ApplicationManager.getApplication().invokeAndWait {
                com.intellij.psi.PsiDocumentManager.getInstance(project).commitAllDocuments()
            }
            com.intellij.openapi.application.ReadAction.run<Throwable> {
                val vf = LocalFileSystem.getInstance().findFileByIoFile(f) ?: return@run
                val psi = com.intellij.psi.PsiManager.getInstance(project).findFile(vf) ?: return@run
                val doc = com.intellij.psi.PsiDocumentManager.getInstance(project).getDocument(psi)
                // At most 8 error elements are taken.
                com.intellij.psi.util.PsiTreeUtil.collectElementsOfType(
                    psi, com.intellij.psi.PsiErrorElement::class.java
                ).take(8).forEach {
                    val ln = (doc?.getLineNumber(it.textOffset) ?: 0) + 1
                    out.add(ln to it.errorDescription)
                }
            }
        } catch (_: Throwable) {}

        // PSI sorgusu boş döndüyse ve dosya açıksa: istenirse daemon taramasını yeniden
        // başlat, biraz bekle, sonra editör işaretlerinden hataları oku.
        if (out.isEmpty()) {
            try {
                val vf = LocalFileSystem.getInstance().findFileByIoFile(f)
                if (vf != null && com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).isFileOpen(vf)) {
                    // With wait, the highlighting daemon is restarted and this thread sleeps 2
                    // seconds so fresh highlighters can appear. Every caller here passes wait =
                    // true, so each call can block for that long.
                    if (wait) {
                        com.intellij.openapi.application.ApplicationManager.getApplication().invokeAndWait {
                            com.intellij.codeInsight.daemon.DaemonCodeAnalyzer.getInstance(project).restart()
                        }
                        Thread.sleep(2000)
                    }
                    com.intellij.openapi.application.ReadAction.run<Throwable> {
                        val markup = com.intellij.openapi.editor.impl.DocumentMarkupModel.forDocument(
                            FileDocumentManager.getInstance().getDocument(vf) ?: return@run,
                            project, false
                        )
                        // Only highlighters that have a tooltip and an exactly red stripe color
                        // count, capped at 8 like the PSI path.
                        markup?.allHighlighters?.asSequence()
                            ?.filter { it.errorStripeTooltip != null && it.errorStripeMarkColor == java.awt.Color.RED }
                            ?.take(8)
                            ?.forEach { out.add((it.document.getLineNumber(it.startOffset) + 1) to it.errorStripeTooltip.toString()) }
                    }
                }
            } catch (_: Throwable) {}
        }
        return out
    }

    /** /problems — path verildiyse o dosya, verilmediyse açık sekmelerdeki dosyalar. */
    private fun problemsText(path: String?): String {
        // An explicit path is expanded through tools. Otherwise at most 6 open editor files are
        // checked.
        val files = if (!path.isNullOrBlank()) {
            listOf(tools.expand(path))
        } else {
            try {
                com.intellij.openapi.application.ReadAction.compute<List<File>, Throwable> {
                    com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).openFiles
                        .map { File(it.path) }.take(6)
                }
            } catch (_: Throwable) { emptyList() }
        }
        val lines = mutableListOf<String>()
        files.forEach { f ->
            ideErrors(f, wait = true).forEach { (ln, msg) -> lines += "${relOfBase(f)}:$ln $msg" }
        }
        // Output is capped at 30 lines of the form path:line message. The empty case reports how
        // many files were checked.
        return if (lines.isEmpty()) "Sorun yok ✅ (IDE ${files.size} dosyada hata görmüyor)"
        else lines.take(30).joinToString("\n")
    }

    /** Onarım sonucu: kullanıcıya gösterilecek mesaj "fixedMsg", modele giden bilgi "brief". */
    private class HealResult(val fixedMsg: String?, val brief: String)

    /**
     * Hatalı satırlar için onarım bilgisi hazırlar; istenirse bilinen-iyi temele göre
     * geri yüklemeyi uygular ve sonucu IDE'ye yeniden sordurur.
     */
    private fun healFile(f: File, errs: List<Pair<Int, String>>, apply: Boolean, own: Boolean): HealResult {
        /**
         * Without readable text, the result has no user message and an empty brief.
         */
        val cur = docText(f) ?: return HealResult(null, "")
        val rel = relOfBase(f)
        val lines = errs.map { it.first }
        val bases = baselinesFor(f)

        /**
         * For each baseline, only diff hunks that touch IDE error lines are described, and
         * baselines with no such hunk are dropped.
         */
        val diffs = bases.map { b ->
            Repair.describeHunks(b.label, Repair.hunksAtErrors(Repair.diffHunks(b.content, cur), lines))
        }.filter { it.isNotEmpty() }
        /**
         * The brief lists up to 8 error line numbers and 4 detailed errors. The restore rule is
         * appended only when some baseline differs at those lines.
         */
        val brief = buildString {
            append("\n\n[ONARIM BİLGİSİ — $rel]\n")
            append("IDE hata satırları: ${lines.take(8).joinToString(", ")}\n")
            append(errs.take(4).joinToString("\n") { "  • sat ${it.first}: ${it.second}" })
            if (diffs.isNotEmpty()) {
                append("\n")
                append(diffs.joinToString("\n"))
                append("\nKURAL: Bozulan parçayı ESKİDEN haline getir. Davranışı/anlamı değiştirme.")
            }
        }

        /**
         * Nothing is written when the plan is null or apply is false, and only the brief is
         * returned.
         */
        val plan = Repair.planRestore(cur, lines, bases)
        if (plan != null && apply) {
            // healForTurn passes own = false, so its repair is not wrapped in a checkpoint here.
            // The finally block ends the checkpoint even on an early return or an exception.
            if (own) checkpoints.begin("otomatik onarım: $rel")
            try {
                writeNow(f, plan.content)
                val after = ideErrors(f, wait = true)
                // Hata sayısı azalmadıysa eski içeriği geri yaz.
                if (after.size >= errs.size) {
                    writeNow(f, cur)
                    return HealResult(null, brief + "\n(Otomatik geri yükleme hatayı çözmedi, geri alındı; hatayı kendin düzelt.)")
                }
                // Only the plan's first hunk is shown, and each side is trimmed to 120 characters.
                val h = plan.hunks.first()
                val detail = "\n\n`satır ${h.curStart + 1}`\n" +
                    "- şimdi: `${(h.cur.firstOrNull() ?: "(satır yok)").trim().take(120)}`\n" +
                    "- eskiden: `${(h.base.firstOrNull() ?: "(satır yok)").trim().take(120)}`"
                // A user-facing message exists only when no errors remain. A partial improvement
                // keeps the restore and reports the remaining count in the brief alone.
                return if (after.isEmpty())
                    HealResult("✅ **$rel** onarıldı. Bozulan kısım **${plan.baseline.label}** haline döndürüldü; IDE hata görmüyor." + detail + "\n\n_(Cmd+Z ya da /geri ile geri alabilirsin.)_", brief)
                else
                    HealResult(null, brief + "\n(Bozulan parça ${plan.baseline.label} haline döndürüldü; ${after.size} hata kaldı — onları düzelt.)")
            } finally {
                if (own) checkpoints.end()
            }
        }
        return HealResult(null, brief)
    }

    /**
     * Açık dosyayı modele bildirir; metinde düzeltme niyeti varsa IDE hatalarını okuyup
     * onarım bilgisini ekler (ASK modunda değilse onarımı da uygular).
     */
    private fun healForTurn(text: String): Pair<String?, String> {
        // Returns a pair: the message for the user and the text appended for the model. No active
        // file, or a sensitive path, adds nothing.
        val f = activeIoFile() ?: return null to ""
        if (Secrets.isSensitivePath(f.path, project.basePath)) return null to ""
        val sysHint = "\n\n[AÇIK DOSYA] ${relOfBase(f)} — kullanıcı \"yanda/açık olan dosya/sayfa\" derse kastettiği bu dosyadır; hangi dosya diye SORMA."

        // IDE errors, and the blocking ideErrors call, are read only when the text matches FIX_RE.
        if (!FIX_RE.containsMatchIn(text)) return null to sysHint

        val errs = ideErrors(f, wait = true)
        if (errs.isEmpty()) return null to (sysHint + "\nIDE bu dosyada hata görmüyor.")

        // In ASK mode, repair information is produced but not applied.
        val r = healFile(f, errs, apply = Policy.mode(project) != Policy.Mode.ASK, own = false)
        return r.fixedMsg to (sysHint + r.brief)
    }

    private var watchStarted = false
    private fun startWatchOnce() {
        // After the first call the flag makes later calls return early, so only one listener is
        // ever registered.
        if (watchStarted) return
        watchStarted = true
        // Belge değişikliklerinden 4 sn sonra dosyayı kontrol et; yeni değişiklik bekleyeni iptal eder.
        try {
            // The alarm and the listener both have this panel as parent, so disposing the panel
            // removes them.
            val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)
            EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
                override fun documentChanged(event: DocumentEvent) {
                    val vf = FileDocumentManager.getInstance().getFile(event.document) ?: return
                    // Changes to non-local documents, and any change after project disposal, are
                    // ignored.
                    if (!vf.isInLocalFileSystem || project.isDisposed) return
                    val path = vf.path
                    // Each change cancels the pending request, so watchTick runs 4 seconds after
                    // the last edit and only for the last edited file. Edits to file A and then B
                    // within 4 seconds check only B.
                    alarm.cancelAllRequests()
                    alarm.addRequest({ watchTick(File(path)) }, 4000)
                }
            }, this)
        } catch (_: Throwable) {}
    }

}
