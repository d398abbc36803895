/*
 * Takes raw JSON strings from a web chat view and dispatches them in onMessage by their "type"
 * field, and for "cmd" messages by their "cmd" field. Each message leads to a settings change, a
 * dialog on the UI thread, work run through bg, or an editor action. Replies go back to the view
 * through postType, tagged with a type. The panel holds the current stored chat and an AgentTools
 * instance for the project. A "ready" message replays that chat, usage and the current mode to the
 * view.
 */
package com.talrator.ui

import com.talrator.actions.editSelectionIn
import com.talrator.actions.fixErrorsIn
import com.talrator.providers.Byok
import com.talrator.providers.Cloud
import com.talrator.settings.AiAgentSettings
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VfsUtil
import java.awt.BorderLayout
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JPanel

/** Web arayüzünden gelen JSON mesajlarını işleyen sohbet paneli. */
@Suppress("DialogTitleCapitalization")
class MkChatPanel(private val project: Project) : JPanel(BorderLayout()), Disposable {
    /**
     * Starts as a new chat from ChatStore for this project, and restore reads its messages to
     * rebuild the view's history.
     */
    private var chat: StoredChat = ChatStore.create(project)
    private var tools: AgentTools = AgentTools(project)

    /**
     * Deferred with invokeLater so the message handler can call it from any thread. The string
     * selects the settings page by its display name.
     */
    fun openSettings() {
        ApplicationManager.getApplication().invokeLater {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, "Apex AI Code")
        }
    }

    /**
     * Sends every stored message as an object with role, text and provider. A null provider
     * becomes an empty string, so each entry carries the same three string fields.
     */
    private fun restore() = postType("restore") {
        val a = JsonArray()
        chat.messages.forEach { m ->
            val e = JsonObject(); e.addProperty("role", m.role); e.addProperty("text", m.text)
            e.addProperty("provider", m.provider ?: ""); a.add(e)
        }
        it.add("messages", a)
    }

    private fun onMessage(raw: String) {
        // Input that is not valid JSON, or not a JSON object, is dropped silently and the view
        // gets no error reply.
        val m = try { JsonParser.parseString(raw).asJsonObject } catch (e: Exception) { return }
        when (m.get("type")?.asString) {
            "ready" -> { restore(); sendUsage(); startWatchOnce(); postType("mode") { it.addProperty("mode", Policy.mode(project).id) } }
            "setMode" -> {
                // A missing "mode" field passes null to Mode.parse.
                val want = Policy.Mode.parse(m.get("mode")?.asString)
                // Auto kipi gerçek dosya yazımı demek — etkinleştirmede net bir onay istenir.
                var ok = true
                // Confirmation is asked only when switching into AUTO from another mode, so
                // choosing AUTO again while already in AUTO shows no dialog.
                if (want == Policy.Mode.AUTO && Policy.mode(project) != Policy.Mode.AUTO) {
                    val yes = AtomicBoolean(false)
                    // invokeAndWait blocks this thread until the user answers, and the
                    // AtomicBoolean carries that answer out of the UI-thread lambda.
                    ApplicationManager.getApplication().invokeAndWait {
                        yes.set(Messages.showYesNoDialog(project,
                            "Auto kipi: Apex proje içindeki dosyaları ve güvenli komutları SENDEN ONAY İSTEMEDEN yazar/çalıştırır. "
                            + "Silme, push, deploy gibi riskli işlemler ve proje dışı yollar yine onay ister; gizli dosyalar her kipte kapalıdır.",
                            "Apex — Auto kipi", "Auto kipini aç", "Vazgeç", Messages.getWarningIcon()) == Messages.YES)
                    }
                    // Declining leaves ok false, so the stored mode stays as it was.
                    ok = yes.get()
                }
                if (ok) Policy.setMode(project, want)
                // Posted even when the switch was declined, so the view's mode selector is reset
                // to the mode actually in force.
                postType("mode") { it.addProperty("mode", Policy.mode(project).id) }
            }
            "cmd" -> when (m.get("cmd")?.asString) {
                "new" -> newChat()
                "history" -> history()
                "diagnose" -> bg {
                    // Sunucudaki sağlayıcı, model ve araç durumunu kullanıcıya gösterir.
                    try {
                        // The two requests run one after the other, and a failure in either ends
                        // in the catch branch. There, the exception message is shown, or its
                        // toString when the message is null.
                        val dg = JsonParser.parseString(Cloud.getText("/diag")).asJsonObject
                        val ml = JsonParser.parseString(Cloud.getText("/models")).asJsonObject
                        // A missing "configured" array is shown as "(yok)" instead of a list.
                        val cfg = dg.getAsJsonArray("configured")?.joinToString(", ") { it.asString } ?: "(yok)"
                        val n = ml.getAsJsonArray("models")?.size() ?: 0
                        // A "native_tools" value that is absent or false both produce the warning
                        // text.
                        val nt = if (ml.get("native_tools")?.asBoolean == true) "hazır" else "YOK — Worker'a Groq/NVIDIA anahtarı ekleyin"
                        postType("info") { it.addProperty("text", "Sağlayıcılar: $cfg · Modeller: $n · Araçlar: $nt") }
                    } catch (e: Exception) {
                        postType("error") { it.addProperty("text", e.message ?: e.toString()) }
                    }
                }
                "commit" -> bg {
                    try {
                        // basePath may be null for a project without a base directory, and it is
                        // passed to generate unchanged.
                        val msg = CommitMsg.generate(project.basePath)
                        postType("response") { it.addProperty("content", msg) }
                    } catch (e: Exception) { postType("error") { it.addProperty("text", e.message ?: e.toString()) } }
                }
                "rules" -> ApplicationManager.getApplication().invokeLater { Rules.init(project) }
                "ghost" -> postType("info") { it.addProperty("text", "Satır içi tamamlama editörde otomatik çalışır.") }
                "mcpAdd" -> ApplicationManager.getApplication().invokeLater {
                    // The callback runs after the dialog adds a server, and the reload then
                    // happens in bg, away from the UI thread.
                    McpAddDialog(project) { name ->
                        bg {
                            McpHub.ensureLoaded(project.basePath)
                            postType("info") { it.addProperty("text", "MCP: $name eklendi") }
                        }
                    }.show()
                }
                "mcpStatus" -> bg {
                    McpHub.ensureLoaded(project.basePath)
                    postType("info") { it.addProperty("text", "MCP sunucuları yüklendi.") }
                }
                "fixErrors" -> ApplicationManager.getApplication().invokeLater {
                    // Reached inside invokeLater so the selected editor is read on the UI thread.
                    // With no editor open, only an info message is posted.
                    val ed = FileEditorManager.getInstance(project).selectedTextEditor
                    if (ed == null) postType("info") { it.addProperty("text", "Açık bir editör yok.") }
                    else fixErrorsIn(project, ed, FileDocumentManager.getInstance().getFile(ed.document))
                }
                "editSelection" -> ApplicationManager.getApplication().invokeLater {
                    // Same editor lookup as fixErrors. Here only the file extension is passed on,
                    // and it is null when the document has no file.
                    val ed = FileEditorManager.getInstance(project).selectedTextEditor
                    if (ed == null) postType("info") { it.addProperty("text", "Açık bir editör yok.") }
                    else editSelectionIn(project, ed, FileDocumentManager.getInstance().getFile(ed.document)?.extension)
                }
            }
            "cancel" -> { Cloud.cancel(); postType("progress") { it.addProperty("kind", "done") } }
            "undoTurn" -> bg { undoLastTurn() }
            "copy" -> Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(m.get("text")?.asString ?: ""), null)
            "openSettings" -> openSettings()
            "setLang" -> { val l = (m.get("lang")?.asString ?: "").lowercase(); if (l == "tr" || l == "en") AiAgentSettings.getInstance().setLanguage(l); postType("lang") { it.addProperty("lang", AiAgentSettings.getInstance().getLanguage()) } }
            "setAutoSwitch" -> AiAgentSettings.getInstance().setAutoSwitch(m.get("on")?.asBoolean ?: true)
            "addKey" -> ApplicationManager.getApplication().invokeLater { ByokDialog(project) { onMessage("{\"type\":\"getModels\"}") }.show() }
            "userMessage" -> bg { handleUser(m) }
            "getWorkspaceContext" -> sendActiveFile()
            "getUsage" -> sendUsage()
            "saveImage" -> saveImage(m.get("image")?.asString ?: "", m.get("prompt")?.asString ?: "")
            "previewEdit" -> previewEdit(m.get("path")?.asString ?: "", m.get("content")?.asString ?: "")
            "applyEdit" -> applyEdit(m.get("path")?.asString ?: "", m.get("content")?.asString ?: "")
            "applyCode" -> applyCode(m.get("code")?.asString ?: "")
            "setModel" -> AiAgentSettings.getInstance().setModel(m.get("model")?.asString ?: "")
            "feedback" -> reflect(if (m.get("up")?.asBoolean == true) "up" else "down")
            "rewind" -> bg { rewind(m.get("text")?.asString ?: "", m.get("occ")?.asInt ?: 0, m.get("mode")?.asString == "retry") }
            "getModels" -> bg {
                // Model metası alınamazsa liste boş kalır; "en hızlı" seçeneği ve BYOK anahtarları yine eklenir.
                val meta = try { Cloud.modelsMeta() } catch (_: Exception) { null }
                // When the metadata call fails, meta is null and the model list is empty, but the
                // remaining steps still run.
                val models = meta?.models ?: emptyList()
                // A linked map keeps insertion order, so "__fast__" is always the first id sent to
                // the view.
                val labels = linkedMapOf("__fast__" to "⚡ en hızlı (otomatik)")
                // Models are sorted by their caps value in ascending order, and models without a
                // value sort last through Long.MAX_VALUE. For example, a=2500, b=800 and c with no
                // value give b, a, c.
                models.sortedBy { meta?.caps?.get(it) ?: Long.MAX_VALUE }.forEach { name ->
                    val ms = meta?.caps?.get(name)
                    // With Locale.US, a value of 2500 becomes "a · 2.5s" with a dot as the decimal
                    // mark. A value of zero, or no value, leaves just the name.
                    labels[name] = if (ms != null && ms > 0) "$name · ${"%.1f".format(Locale.US, ms / 1000.0)}s" else name
                }
                // BYOK entries are added after the cloud models. An id that is already present
                // keeps its earlier position but takes the BYOK label.
                val byok = Byok.entries(); byok.forEach { labels[it.first] = it.second }
                postType("models") { o ->
                    val ids = JsonArray(); labels.keys.forEach { ids.add(it) }
                    // The ids array carries the display order, because the keys are read from the
                    // ordered map.
                    o.add("models", ids)
                    val lb = JsonObject(); labels.forEach { (k, v) -> lb.addProperty(k, v) }
                    // The labels object maps each id to its display text, separately from the
                    // ordered id list.
                    o.add("labels", lb)
                }
            }
        }
    }

    /** Proje kökünü VFS'te kirli işaretleyip diskten yeniler. */
    private fun refreshVfs() = ApplicationManager.getApplication().invokeLater {
        // Without a base path, "." is used, a path relative to the process working directory.
        val p = project.basePath ?: "."
        // Runs a synchronous, recursive refresh that also reloads children, on the UI thread
        // reached through invokeLater.
        VfsUtil.markDirtyAndRefresh(false, true, true, File(p))
    }
}
