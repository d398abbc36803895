/*
 * Hosts a project-bound chat panel that watches files and tries to heal IDE errors, reflects on
 * the last turn, reports account usage, previews or applies agent edits inside the project root,
 * applies code to the active editor, generates and saves images, and sends the active file as
 * context. Results reach the panel as typed messages through postType. Slow work goes to pooled
 * threads through bg, while editor, document and dialog work is deferred with invokeLater. The
 * watcher reads the turnRunning flag and the healAttempts map, and reflect reads lastTurn and
 * usedLessons, which other panel code sets.
 */
package com.talrator.ui

import com.talrator.providers.Byok
import com.talrator.providers.Cloud
import com.talrator.settings.AiAgentSettings
import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import java.io.File
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JPanel

/** A chat side panel. */
class MkChatPanel(internal val project: Project) : JPanel(), Disposable {
        /**
         * The stored conversation; generateImage appends to it and persists it through
         * ChatStore.save.
         */
        internal var chat: StoredChat
        /**
         * Volatile because watchTick and pooled-thread tasks read it; while it is true, watchTick
         * does nothing.
         */
        @Volatile private var turnRunning = false
        /**
         * Counts heal attempts per file-and-error signature; a concurrent map, so updates from
         * different threads do not corrupt it.
         */
        private val healAttempts = ConcurrentHashMap<String, Int>()
        /**
         * Snapshotted by reflect before it hands off to the background task.
         */
        private var usedLessons: List<String> = emptyList()
        private var lastTurn: TurnInfo? = null

        /**
         * A non-null fixedMsg means the heal produced a user-facing message, and watchTick stops
         * there.
         */
        internal class HealResult(val fixedMsg: String?, val brief: String)

        /**
         * Handed to reflectTask by reflect as the record of the most recent turn.
         */
        internal class TurnInfo(val q: String, val steps: List<String>, val a: String)

        /** Izle-iyilestir: dosyayi denetle; hata varsa iyilestir. */
        private fun watchTick(f: File) {
                try {
                    // Skips during an agent turn so the watcher does not race the agent's own
                    // edits.
                    if (project.isDisposed || turnRunning) return
                    val rel = relOfBase(f)
                    // Sensitive paths and archive paths are never inspected or healed.
                    if (Secrets.isSensitivePath(f.path, project.basePath) || Repair.isArchivePath(rel)) return
                    val txt = docText(f) ?: return                                   // disk'ten degil, acik belgeden oku
                    // Texts longer than 400,000 characters are ignored entirely, without
                    // snapshotting or healing.
                    if (txt.length > 400_000) return
                    val errs = ideErrors(f, wait = true)                             // hata yoksa -> "son iyi surum"
                    if (errs.isEmpty()) { snapGood(f, txt); return }
                    val mode = Policy.mode(project)
                    if (mode == Policy.Mode.ASK) return                              // salt-okunur: kendi kendine dokunma
                    // The hashCode applies only to the joined error string. For "/p/A.kt" with
                    // errors (12,"x") and (30,"y"), the signature is "/p/A.kt|" followed by the
                    // hash of "12:x;30:y". The same errors on the same file therefore map to the
                    // same key.
                    val sig = f.path + "|" + errs.joinToString(";") { "${it.first}:${it.second}" }.hashCode()
                    val tries = healAttempts[sig] ?: 0
                    if (tries >= 1) return                                           // imza basina azami 1 oto-iyilestirme (dongu onleme)
                    // The counter is bumped before healing, so a heal that fails or throws still
                    // uses up the single attempt for this signature.
                    healAttempts[sig] = tries + 1
                    // Runs only in modes other than ASK; healing applies its result directly.
                    val r = healFile(f, errs, apply = true, own = true)
                    if (r.fixedMsg != null) { postType("info") { it.addProperty("text", r.fixedMsg) }; return }
                    // Reached only when healFile returned no message: AUTO hands the file to the
                    // agent, and other modes just report the error count.
                    if (mode == Policy.Mode.AUTO) {
                        // Otonom: ajan dosyayi acip duzeltsin.
                        val msg = "[Otomatik] $rel dosyas\u0131nda IDE hata g\u00f6r\u00fcyor (sat\u0131r " + errs.take(3).joinToString(", ") { "${it.first}" } + "). D\u00fczelt."
                        // turnRunning is checked again because healFile may have taken long enough
                        // for a turn to start. The prompt lists only the first three error line
                        // numbers.
                        if (!turnRunning) askFromHost(msg, null, agent = true)
                    } else {
                        postType("info") { it.addProperty("text", "$rel dosyas\u0131nda IDE ${errs.size} hata g\u00f6r\u00fcyor.") }
                    }
                } catch (e: Throwable) { /* gozlemci hic cokertmez */ }
        }

        /** Oz-yansitma: son tur sonucunu arka planda degerlendir. */
        private fun reflect(signal: String, note: String? = null) {
                // Without a finished turn there is nothing to evaluate. usedLessons is captured
                // here so the background task sees the value at call time, not a later
                // reassignment.
                val t = lastTurn ?: return
                val ul = usedLessons
                bg { reflectTask(signal, t, note, this, ul) }
        }

        /** Hesap kullanımı — cloud /usage. BYO ise cloud yok. */
        private fun sendUsage() {
                bg {
                        try {
                                // A BYO model has no cloud quota: the panel gets plan "byo" with
                                // dailyLimit -1 and no network call.
                                if (Byok.isMine(AiAgentSettings.getInstance().model)) {
                                        // BYO ise cloud kotası yok; kendi modeli.
                                        postType("usage") { it.addProperty("plan","byo"); it.addProperty("label","Kendi API anahtarı (BYO)")
                                                it.addProperty("dailyLimit", -1); it.addProperty("dailyUsed", 0) }
                                        return@bg
                                }
                                // Each helper turns a missing key into "", 0 or 0L, and booleans
                                // count as true only when present and true. Network, parse or type
                                // errors fall through to the catch, which reports plan "err".
                                val j = JsonParser.parseString(Cloud.getText("/usage")).asJsonObject
                                fun s(k:String) = j.get(k)?.asString ?: ""
                                fun i(k:String) = j.get(k)?.asInt ?: 0
                                fun l(k:String) = j.get(k)?.asLong ?: 0L
                                postType("usage") {
                                    it.addProperty("plan", s("plan")); it.addProperty("label", s("label"))
                                    it.addProperty("dailyLimit", i("dailyLimit")); it.addProperty("dailyUsed", i("dailyUsed"))
                                    it.addProperty("topups", i("topups")); it.addProperty("topupDayDollars", l("topupDayDollars"))
                                    it.addProperty("canTopup", j.get("canTopup")?.asBoolean == true)
                                    it.addProperty("topupStepCents", i("topupStepCents")); it.addProperty("topupMaxCents", i("topupMaxCents"))
                                    it.addProperty("monthlyLimit", i("monthlyLimit")); it.addProperty("monthlyUsed", i("monthlyUsed"))
                                    it.addProperty("monthlyLeft", i("monthlyLeft")); it.addProperty("unlimited", j.get("unlimited")?.asBoolean == true)
                                }
                        } catch (e: Exception) { postType("usage") { it.addProperty("plan","err"); it.addProperty("label","Kullanım sunucusu erişilemiyor") } }
                }
        }

        internal fun bg(block: () -> Unit) {
                // Runs the block on the IDE's pooled thread, so callers that touch editors or
                // documents must hop back through invokeLater.
                ApplicationManager.getApplication().executeOnPooledThread { block() }
        }

        /** Ajanın dosya düzenlemesini önizle; proje kökü dışı reddedilir. */
        private fun previewEdit(path: String, newContent: String) {
                // Without a project base path the request is dropped silently.
                val base = project.basePath ?: return
                val f = File(base, path).canonicalFile
                // Canonicalizing resolves ".." and symlinks before the prefix test. With base /p,
                // the path "../q/x" becomes /q/x and is rejected. The trailing separator stops a
                // sibling such as /p2/x from passing as a child of /p. The base directory itself
                // is rejected too.
                if (!f.path.startsWith(File(base).canonicalPath + File.separator)) {
                    postType("error") { it.addProperty("text", "Reddedildi: proje kökü dışı dosya hedeflenemez: $path") }; return
                }
                // The preview is UI work, so it runs on the event thread.
                ApplicationManager.getApplication().invokeLater { showPreview(f, newContent) }
        }

        /** Ajanın dosya düzenlemesini uygula; proje kökü dışı reddedilir. */
        private fun applyEdit(path: String, newContent: String) {
                val base = project.basePath ?: return
                val f = File(base, path).canonicalFile
                // The same root containment rule as previewEdit, checked before any write is
                // scheduled.
                if (!f.path.startsWith(File(base).canonicalPath + File.separator)) {
                    postType("error") { it.addProperty("text", "Reddedildi: proje kökü dışı dosya hedeflenemez: $path") }; return
                }
                ApplicationManager.getApplication().invokeLater { applyEditLater(f, newContent, path) }
        }

        /** Kodu aktif editöre seçime duyarlı, akıllıca uygula. */
        private fun applyCode(code: String) {
                ApplicationManager.getApplication().invokeLater {
                    // Wraps each change in a write command, which document modification requires
                    // and which makes it undoable, then reports the label.
                    fun write(label: String, block: () -> Unit) {
                        WriteCommandAction.runWriteCommandAction(project) { block() }
                        postType("info") { it.addProperty("text", "Uygulandı: $label") }
                    }
                    val ed = FileEditorManager.getInstance(project).selectedTextEditor
                    if (ed == null) { postType("progress") { it.addProperty("text", "Önce aktif bir dosya aç/tıkla, sonra uygula.") }; return@invokeLater }
                    // Markdown code fences are stripped before any mode decides where the text
                    // goes.
                    val doc = ed.document; val clean = SmartApply.stripFences(code)
                    val sel = ed.selectionModel
                    // A selection takes priority: only that range is replaced, and the document is
                    // not saved.
                    if (sel.hasSelection()) {
                        write("seçim güncellendi") {
                            doc.replaceString(sel.selectionStart, sel.selectionEnd, clean)
                        }
                        return@invokeLater
                    }
                    val whole = doc.text
                    // SmartApply.plan compares the whole file with the snippet and chooses full
                    // replacement, a line region, or a background merge.
                    when (val plan = SmartApply.plan(whole, clean)) {
                        is SmartApply.Plan.Full -> write("dosya güncellendi") {
                            doc.replaceString(0, doc.textLength, plan.text)
                            FileDocumentManager.getInstance().saveDocument(doc)
                        }
                        is SmartApply.Plan.Region -> {
                            // Offsets are computed before the write from zero-based line indices,
                            // so the label adds 1; endLine's end offset excludes the line break.
                            val s = doc.getLineStartOffset(plan.startLine); val e = doc.getLineEndOffset(plan.endLine)
                            write("${plan.startLine+1}. satırdan itibaren değiştirildi") {
                                doc.replaceString(s, e, plan.text)
                                FileDocumentManager.getInstance().saveDocument(doc)
                            }
                            // Caret and scroll move after the write so the user lands on the
                            // replaced region.
                            ed.caretModel.moveToOffset(s); ed.scrollingModel.scrollToCaret(ScrollType.CENTER)
                        }
                        is SmartApply.Plan.Merge -> {                            // büyük dosya: birleştirme arka planda
                            postType("progress") { it.addProperty("text", "Büyük dosya — yalnız değişen parçaya etki, içerik bağlama alınmadı…") }
                            // The pre-edit text snapshot and the live document go to mergeTask off
                            // the UI thread.
                            bg { mergeTask(whole, clean, this, doc, plan) }
                        }
                    }
                }
        }

        /** Görsel üretimi (Cloud.image) — arka planda. */
        private fun generateImage(text: String) {
                bg {
                    try {
                        postType("progress") { it.addProperty("text", "Görsel üretiliyor…") }
                        val r = Cloud.image(text)
                        // Both the prompt and a marker reply, tagged with the model, are recorded
                        // in the conversation.
                        chat.messages.add(StoredMsg("user", text)); chat.messages.add(StoredMsg("ai", "[G\u00f6rsel üretildi] ${r.prompt}", r.model))
                        // Only a chat still carrying the default title is renamed, using the first
                        // 50 characters of the prompt.
                        if (chat.title == "Yeni sohbet") chat.title = text.take(50)
                        chat.updated = System.currentTimeMillis(); ChatStore.save(chat)
                        postType("imageResult") { it.addProperty("url", r.url); it.addProperty("prompt", r.prompt); it.addProperty("model", r.model); it.addProperty("original", text) }
                    } catch (e: Exception) {
                        postType("error") { it.addProperty("text", "[Görsel üretilemedi]\n" + (e.message ?: e.toString())) }
                    }
                }
        }

        /** data:image/...;base64 → kullanıcı kayıt yerini seçer, görsel dosyaya yazılır. */
        private fun saveImage(dataUrl: String, prompt: String) {
                // Only png, jpeg and jpg data URLs match; anything else returns without a message.
                val m = Regex("^data:image/(png|jpeg|jpg);base64,(.+)$").find(dataUrl) ?: return
                // jpeg and jpg both save as .jpg. Undecodable base64 returns silently.
                val ext = if (m.groupValues[1].equals("png", true)) "png" else "jpg"; val bytes = try { Base64.getDecoder().decode(m.groupValues[2]) } catch (e: Exception) { return }
                // The prompt "Kırmızı kedi" lowercases and replaces each run of
                // non-ASCII-alphanumerics with "-", giving "k-rm-z-kedi". A slug left blank falls
                // back to the fixed default name.
                val slug = prompt.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(30).ifBlank { "gorsel" }
                ApplicationManager.getApplication().invokeLater {
                    try {
                        // Falls back to the user's home when there is no project. The directory is
                        // created and refreshed in the virtual file system so the dialog can open
                        // there.
                        val base = File(project.basePath ?: System.getProperty("user.home")); val baseVf = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(base.apply{mkdirs()})
                        val dlg = FileChooserFactory.getInstance().createSaveFileDialog(FileSaverDescriptor("Görseli kaydet", "Üretilen görseli diske yaz", ext), project)
                        // Cancelling the dialog yields null and ends quietly.
                        val w = dlg.save(baseVf, "$slug.$ext") ?: return@invokeLater
                        // Bytes go straight to disk, so the parent is refreshed for the IDE to see
                        // the new file.
                        val out = w.file; out.writeBytes(bytes); VfsUtil.markDirtyAndRefresh(false, true, true, out.parentFile)
                        postType("info") { it.addProperty("text", "Kaydedildi: ${out.path}") }
                    } catch (e: Exception) { postType("error") { it.addProperty("text", "Görsel kaydedilemedi: ${e.message}") } }
                }
        }

        /** Aktif dosyanın yolunu ve içeriğini (hassas dosyada içeriksiz) bağlam olarak gönder. */
        private fun sendActiveFile() {
                // Editor and document access happens inside a read action; null means no text
                // editor is focused.
                val active = ReadAction.compute<Pair<String, String>?, Throwable> {
                    val ed = FileEditorManager.getInstance(project).selectedTextEditor
                    val vf = ed?.virtualFile
                    if (ed == null || vf == null) return@compute null
                    if (Secrets.isSensitivePath(vf.path, project.basePath)) vf.path to ""  // relay'e gitmesin; yalnız güvenli yol
                    else vf.path to ed.document.text.take(60_000)                          // disk degil, acik (kirli) belge
                }
                if (active == null) { postType("progress") { it.addProperty("text", "Aktif dosya yok — önce bir dosyayı aç/tıkla.") }; return }
                // Empty content plus a sensitive path means the content was withheld. An empty
                // non-sensitive file is still sent.
                if (active.second.isEmpty() && Secrets.isSensitivePath(active.first, project.basePath)) {
                    postType("progress") { it.addProperty("text", "Bu dosya hassas (.env/anahtar) — sağlayıcıya gönderilmiyor.") }; return
                }
                // The summary line states whether the cloud is active and names the active path.
                postType("workspaceContext") { it.addProperty("s", "${if (Cloud.isActive()) "bulut" else "projeye bağlı"} · aktif: ${active.first}"); it.addProperty("path", active.first); it.addProperty("content", active.second) }
        }

        /** Sistem bilgisi satırı: OS, ev dizini ve standart klasörler, proje yolu, tarih. */
        private fun sysInfo(): String {
                val home = System.getProperty("user.home")
                // The standard folders are built by appending to the home path with "/" and are
                // not checked for existence.
                return "SİSTEM BİLGİSİ: OS=${System.getProperty("os.name")} ${System.getProperty("os.arch")}; ev=$home; Masaüstü=$home/Desktop; Belgeler=$home/Documents; İndirilenler=$home/Downloads; proje=${project.basePath}; tarih=${LocalDate.now()}."
        }
}
