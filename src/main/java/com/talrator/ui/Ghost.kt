/*
 * Shows AI code completions as gray inlays at the caret, and only while the persisted enable flag
 * is on. A document listener sends each edit to onChange, which bumps a generation counter and
 * drops any running connection. It then either re-shows the rest of the current suggestion or
 * schedules request after a short delay. request gathers context in a read action, picks a
 * provider route, applies limits and redaction, and calls the provider off the UI thread. The
 * result is posted back and shown only if no newer edit came and the caret has not moved; accept
 * inserts it as one undoable command.
 */
package com.talrator.ui

import com.talrator.providers.Byok
import com.talrator.providers.Cloud
import com.talrator.settings.AiAgentSettings
import com.google.gson.Gson
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.WindowManager
import com.intellij.util.concurrency.AppExecutorUtil
import java.net.HttpURLConnection
import java.time.LocalDate
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * "Hayalet" satır-içi otomatik tamamlama; varsayılan olarak kapalıdır.
 *
 *  - Öneri yalnızca editörde gri metin olarak gösterilir. Kabul edilirse ("Apex hayalet öneri"
 *    komutuyla) tek bir komutta eklenir (tek Ctrl+Z ile geri alınır).
 *  - Editörü bloklamaz: istek uygulama havuzunda çalışır; editör yalnızca sonucu gösterir.
 *  - Hassas yollardaki dosyalar gönderilmez (Secrets).
 *  - Sağlayıcı yolu FIM: kendi anahtarınla doğrudan (byok) ya da Apex erişim koduyla bulut.
 *  - İstem gönderilmeden önce redakte edilir.
 */
object Ghost {

    /**
     * Prefix for every persisted property: the enable flag, the shown and accepted counters, and
     * the day and count used by the daily cap on the cloud route.
     */
    private const val KEY = "apex.ghost"
    private const val WIDGET = "MkizilAI.Ghost"

    /**
     * The offset is where the caret stood when the suggestion was shown; disposing the inlays is
     * what removes the gray text.
     */
    class Sug(val offset: Int, val text: String, val inlays: List<Inlay<*>>)

    /**
     * Keys are held weakly, so an editor that is no longer referenced elsewhere drops its entry;
     * reads and writes happen on the UI thread, through listeners and invokeLater blocks.
     */
    val sugg = WeakHashMap<Editor, Sug>()
    private val gson = Gson()
    private val installed = AtomicBoolean(false)
    /**
     * Used only on the own-key route; when take() refuses, the request is dropped without a status
     * message.
     */
    private val gate = GhostCore.RateGate(25)

    /**
     * Each scheduled request captures this value and is abandoned once it differs: before and
     * after collecting context, after the reply, and again before showing.
     */
    @Volatile private var gen = 0          // her yeni değişiklik bayat istekleri geçersiz kılar
    /**
     * True only while accept runs its write command, so onChange and the caret listener ignore the
     * insertion.
     */
    @Volatile var applying = false         // bizim eklediğimize reaksiyonu engelle
    /**
     * Set through Fim.call's callback so that onChange can disconnect a request that has gone
     * stale; request resets it to null in its finally block.
     */
    @Volatile var conn: HttpURLConnection? = null
    @Volatile var status = ""
        private set
    /**
     * Makes sure the missing-key notification appears once per session, while the status text
     * keeps repeating the hint.
     */
    private var keyHintShown = false

    private val props get() = PropertiesComponent.getInstance()
    fun enabled() = props.getBoolean(KEY, false)
    /**
     * The percentage uses integer division and is left out while nothing has been shown; for
     * example, 8 shown and 3 accepted give 300 / 8 = 37, so " (%37)".
     */
    fun stats() = "Gösterilen: ${props.getInt("$KEY.shown", 0)} · Kabul: ${props.getInt("$KEY.accepted", 0)}" +
            run {
                val s = props.getInt("$KEY.shown", 0)
                val a = props.getInt("$KEY.accepted", 0)
                if (s > 0) " (%${a * 100 / s})" else ""
            }

    /**
     * Turning it off clears every visible suggestion on the UI thread. Turning it on requests
     * nothing until the next qualifying edit.
     */
    fun toggle() {
        val on = !enabled()
        props.setValue(KEY, on, false)
        // Turning off also bumps gen, so a pending or running request shows nothing.
        if (!on) { gen++; ApplicationManager.getApplication().invokeLater { clearAll() } }
        setStatus("")
        refreshWidget()
    }

    fun has(editor: Editor) = sugg[editor] != null

    private fun setStatus(m: String) {
        // Refreshing only on a real change avoids repainting the widget every time request resets
        // an already empty status.
        if (m != status) {
            status = m
            refreshWidget()
        }
    }

    fun refreshWidget() {
        // The widget is refreshed in the status bar of every open project, because the state here
        // is global rather than per project.
        ApplicationManager.getApplication().invokeLater {
            ProjectManager.getInstance().openProjects.forEach {
                WindowManager.getInstance().getStatusBar(it)?.updateWidget(WIDGET)
            }
        }
    }

    fun install() {
        // compareAndSet makes repeated calls harmless. Both listeners are registered with the
        // GhostHost service as parent disposable, so they go away when that service is disposed.
        if (!installed.compareAndSet(false, true)) return
        val host = ApplicationManager.getApplication().getService(GhostHost::class.java)
        val mc = EditorFactory.getInstance().eventMulticaster
        mc.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                // Errors are swallowed so that a failure here can never disturb the document
                // change itself.
                try {
                    for (ed in EditorFactory.getInstance().getEditors(event.document)) {
                        onChange(ed, event)
                    }
                } catch (_: Throwable) {
                }
            }
        }, host)
        mc.addCaretListener(object : CaretListener {
            override fun caretPositionChanged(event: CaretEvent) {
                val ed = event.editor
                // A caret move away from the suggestion's offset cancels it.
                val s = sugg[ed] ?: return
                // Kendi eklememizin tetiklediği imleç hareketlerini atla.
                if (applying || ed.caretModel.offset == s.offset) return
                // The check is repeated on the UI thread, because by then the caret may have
                // returned or the suggestion may have been replaced.
                ApplicationManager.getApplication().invokeLater {
                    val cur = sugg[ed]
                    if (cur == null || cur.offset != ed.caretModel.offset) clear(ed)
                }
            }
        }, host)
    }

    fun clear(ed: Editor) {
        // The entry is removed before its inlays are disposed; a failure on one inlay is ignored
        // so the rest still get disposed.
        sugg.remove(ed)?.inlays?.forEach { inlay ->
            try {
                Disposer.dispose(inlay)
            } catch (_: Throwable) {
            }
        }
    }

    private fun clearAll() = sugg.keys.toList().forEach(::clear)

    /** Telkini kaldırır. Telkin varsa tüketildiğini döner. */
    fun dismiss(ed: Editor): Boolean {
        if (!has(ed)) return false
        clear(ed)
        return true
    }

    private fun show(ed: Editor, offset: Int, text: String) {
        // Does nothing if the caret has moved since the request began. Any previous suggestion is
        // cleared so that inlays never pile up.
        if (ed.isDisposed || ed.caretModel.offset != offset || text.isEmpty()) return
        clear(ed)
        // Gri satır-içi metin sekme genişliklerini koruyamıyor; sekmeler boşluğa çevrilir.
        val tab = " ".repeat(ed.settings.getTabSize(ed.project))
        // The first line goes inline after the caret and the rest as one block below. For example,
        // "foo()\n  bar" gives inline "foo()" and block ["  bar"], while text starting with "\n"
        // gives only a block.
        val lines = text.replace("\t", tab).split('\n')
        val inlays = ArrayList<Inlay<*>>()
        if (lines[0].isNotEmpty()) {
            ed.inlayModel.addInlineElement(offset, true, GhostInline(lines[0]))?.let { inlays.add(it) }
        }
        if (lines.size > 1) {
            ed.inlayModel.addBlockElement(offset, true, false, 0, GhostBlock(lines.drop(1)))
                ?.let { inlays.add(it) }
        }
        // It is stored only when some inlay was created, so has() and the shown counter reflect
        // what is actually visible.
        if (inlays.isNotEmpty()) sugg[ed] = Sug(offset, text, inlays)
    }

    /** Kabul. Telkin varsa tüketir (imleç yerindeyse ekler) ve true döner. */
    fun accept(ed: Editor): Boolean {
        val s = sugg[ed] ?: return false
        val project = ed.project
        // The suggestion is consumed even when the caret has moved; in that case nothing is
        // inserted and the call still returns true.
        clear(ed)
        if (project == null || ed.caretModel.offset != s.offset) return true
        applying = true
        try {
            // Insertion and caret move share one write command, so a single undo reverts both.
            WriteCommandAction.runWriteCommandAction(project, "Apex hayalet öneri", null, Runnable {
                ed.document.insertString(s.offset, s.text)
                ed.caretModel.moveToOffset(s.offset + s.text.length)
            })
        } finally {
            applying = false
        }
        // Counted only after a real insertion.
        props.setValue("$KEY.accepted", props.getInt("$KEY.accepted", 0) + 1, 0)
        refreshWidget()
        return true
    }

    /**
     * Bir yazma sonrası çağrılır. Kullanıcı telkinin metnini yazınca kalan kısmı korur;
     * silme ve büyük değişikliklerde yeni istek başlatmaz.
     */
    fun onChange(ed: Editor, e: DocumentEvent) {
        if (applying) return
        if (ed.editorKind != EditorKind.MAIN_EDITOR) return
        val project = ed.project ?: return
        // The new generation invalidates every pending or running request for all editors, not
        // only this one.
        gen++
        val myGen = gen
        conn?.disconnect() // süren bayat isteği iptal et

        val cur = sugg[ed]
        val typed = e.newFragment.toString()
        // Applies only to a pure insertion at the suggestion's offset that is a strict prefix of
        // it. For example, with the suggestion "return x;" and the typed text "ret", the rest "urn
        // x;" is re-shown at offset+3. Typing the whole suggestion does not match because the
        // length check is strict.
        val continuation = if (
            cur != null && e.oldLength == 0 && e.offset == cur.offset &&
            typed.isNotEmpty() && cur.text.length > typed.length && cur.text.startsWith(typed)
        ) cur.text.substring(typed.length) else null
        val newOff = e.offset + e.newLength
        // Undo and redo also fire document events, but they are not typing. Their state is read
        // now, while the event is being handled, because it is over by the time invokeLater runs.
        val um = UndoManager.getInstance(project)
        val undoing = um.isUndoInProgress || um.isRedoInProgress

        // Event data is captured first; inlay work is deferred to the UI thread.
        ApplicationManager.getApplication().invokeLater {
            if (ed.isDisposed) return@invokeLater
            clear(ed)
            // The remainder is re-shown without a new request, and this happens before the enabled
            // and generation checks.
            continuation?.let { rest ->
                show(ed, newOff, rest)
                return@invokeLater
            }
            if (!enabled() || myGen != gen) return@invokeLater
            // Only small typing triggers a request: 1–3 inserted characters without a newline, or
            // a newline followed by under 59 whitespace characters, such as Enter with
            // auto-indent. Deletions, replacements and pastes never trigger one.
            val small = e.oldLength == 0 &&
                ((e.newLength in 1..3 && !typed.contains('\n')) ||
                    (typed.startsWith("\n") && typed.length < 60 && typed.drop(1).isBlank()))
            if (!small) return@invokeLater
            if (undoing) return@invokeLater
            if (LookupManager.getActiveLookup(ed) != null) return@invokeLater // otomatik-açılır çakışması
            // The 250 ms delay acts as a debounce, because any edit within it changes gen and
            // request then returns at once.
            AppExecutorUtil.getAppScheduledExecutorService()
                .schedule({ request(ed, project, myGen) }, 250, TimeUnit.MILLISECONDS)
        }
    }

    // ---- istek ------------------------------------------------------------

    private class Ctx(val before: String, val after: String, val offset: Int, val head: String)

    /** Read-action içinde bağlamı toplar. Tetiklenmemesi gerekiyorsa null. */
    private fun collect(ed: Editor, project: Project): Ctx? = ReadAction
        .compute<Ctx?, RuntimeException> {
            // A selection or several carets would make the insertion point ambiguous.
            if (ed.isDisposed || ed.selectionModel.hasSelection()) return@compute null
            if (ed.caretModel.caretCount != 1) return@compute null
            val doc = ed.document
            val vf: VirtualFile =
                FileDocumentManager.getInstance().getFile(doc) ?: return@compute null
            if (vf.fileType.isBinary) return@compute null
            // Sensitive paths are rejected before any of their text is read.
            if (Secrets.isSensitivePath(vf.path, project.basePath)) return@compute null

            val off = ed.caretModel.offset
            val ln = doc.getLineNumber(off)
            val ls = doc.getLineStartOffset(ln)
            val line = doc.getText(TextRange(ls, doc.getLineEndOffset(ln)))
            // Up to four preceding lines, nearest first; on the first line the list is empty.
            val prev = (ln - 1 downTo maxOf(0, ln - 4)).map {
                doc.getText(TextRange(doc.getLineStartOffset(it), doc.getLineEndOffset(it)))
            }
            if (!GhostCore.shouldTrigger(line, off - ls, prev)) return@compute null

            val before = doc.getText(TextRange(doc.getLineStartOffset(maxOf(0, ln - 120)), off)).takeLast(4500)
            val after = doc.getText(TextRange(off, doc.getLineEndOffset(minOf(doc.lineCount - 1, ln + 25)))).take(1200)

            val ext = vf.extension ?: ""
            // Imports are looked for only in the first 6000 characters.
            val headText = doc.getText(TextRange(0, minOf(doc.textLength, 6000)))
            val imports = GhostCore.extractImports(headText)
            // Komşu bağlam: aynı uzantılı, hassas olmayan en fazla 2 açık dosyanın başı
            // (yalnızca önbellekte belgesi olanlar).
            val neighbours = FileEditorManager.getInstance(project).openFiles
                .filter { it != vf && it.extension == vf.extension && !it.fileType.isBinary &&
                    !Secrets.isSensitivePath(it.path, project.basePath) }
                .take(2)
                .mapNotNull { f -> FileDocumentManager.getInstance().getCachedDocument(f)?.let { f.name to it.text.take(1200) } }
            // For example, base "/p" and path "/p/src/A.kt" give "src/A.kt"; files outside the
            // project use just their name.
            val rel = if (project.basePath != null && vf.path.startsWith(project.basePath!!)) {
                vf.path.removePrefix(project.basePath!!).trimStart('/')
            } else vf.name

            Ctx(before, after, off, GhostCore.header(rel, GhostCore.commentFor(ext), imports, neighbours))
        }

    private fun request(ed: Editor, project: Project, myGen: Int) {
        // This runs on the scheduled executor thread, off the UI thread. gen is checked again
        // after collect because the read action may have waited.
        if (myGen != gen || ed.isDisposed) return
        val ctx = collect(ed, project) ?: return
        if (myGen != gen) return

        val s = AiAgentSettings.getInstance()
        // Yol seçimi: seçili FIM hedefi için anahtar varsa doğrudan (byok);
        // yoksa erişim koduyla Apex bulutu (worker).
        val target = Fim.pick()
        val key = target?.let { Byok.getKey(it.id).orEmpty() }.orEmpty()
        // The own-key route wins whenever the picked target has a key; the access code is only the
        // fallback.
        val route = when {
            target != null && key.isNotBlank() -> "byok"
            s.accessCode.isNotBlank() -> "worker"
            else -> ""
        }
        if (route.isEmpty()) {
            setStatus("Anahtar yok: ücretsiz Codestral anahtarı ekle (model listesi → anahtar ekle)")
            if (!keyHintShown) {
                keyHintShown = true
                NotificationGroupManager.getInstance().getNotificationGroup("Apex")
                    ?.createNotification(
                        "Hayalet mod için ücretsiz bir Codestral anahtarı (console.mistral.ai/codestral) " +
                        "ya da Apex erişim kodu gerekli.",
                        NotificationType.INFORMATION
                    )?.notify(project)
            }
            return
        }

        // Bulut yolunda günlük 150 istek tavanı; BYOK yolunda hız kapısı.
        val pc = PropertiesComponent.getInstance()
        val today = LocalDate.now().toString()
        var n = 0
        if (route == "worker") {
            // The count restarts when the stored day is not today. For example, a count of 150
            // stored yesterday becomes 0 today.
            n = if (pc.getValue("$KEY.day") == today) pc.getInt("$KEY.n", 0) else 0
            if (n >= 150) {
                setStatus("Günlük hayalet limiti doldu (150)")
                return
            }
        } else if (!gate.take()) {
            return // sessizce kıs
        }

        // Only the first element of redact's result, the redacted text, is sent.
        val prefix = Secrets.redact(ctx.head + ctx.before).first
        val suffix = Secrets.redact(ctx.after).first
        val t0 = System.currentTimeMillis()
        try {
            val raw = if (route == "byok") {
                // The callback publishes the live connection so that a newer edit can abort it.
                Fim.call(target!!, key, prefix, suffix, 96) { conn = it }
            } else {
                // Day and count are saved before the cloud call, so failed calls count toward the
                // cap too.
                pc.setValue("$KEY.day", today)
                pc.setValue("$KEY.n", n + 1, 0)
                Cloud.complete(prefix, suffix, 96)
            }
            if (myGen != gen) return
            if (raw == null) {
                setStatus("Apex sunucusunda tamamlama şu an kullanılamıyor")
                return
            }
            setStatus("")
            // clean gets both sides of the caret so that the reply can be adjusted to the
            // surrounding text.
            val text = GhostCore.clean(raw, ctx.before, ctx.after)
            if (text.isEmpty()) return
            ApplicationManager.getApplication().invokeLater {
                // Shown only if nothing newer happened and the caret is still where the context
                // was taken.
                if (myGen != gen || ed.isDisposed || ed.caretModel.offset != ctx.offset) return@invokeLater
                show(ed, ctx.offset, text)
                if (has(ed)) {
                    props.setValue("$KEY.shown", props.getInt("$KEY.shown", 0) + 1, 0)
                    refreshWidget()
                }
            }
        } catch (ex: Exception) {
            // A stale request's error is not shown, since a disconnect from onChange also ends up
            // here.
            if (myGen == gen) setStatus(Fim.explain(ex))
        } finally {
            conn = null
        }
    }

}
