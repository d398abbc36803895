/*
 * Hosts a JCEF browser inside an IntelliJ tool panel and runs a chat page in it, built from an
 * inline HTML template plus the chat.css and chat.js resources. Outgoing messages go to the page
 * through post, which dispatches a window message event. Incoming messages arrive through a
 * JBCefJSQuery whose handler calls onMessage. A project-keyed map lets other code find the panel
 * for a project. The chat history, agent tools, checkpoints and per-turn state belong to the panel
 * and are swapped when a chat is started or opened.
 */
package com.talrator.ui

import com.talrator.actions.editSelectionIn
import com.talrator.actions.fixErrorsIn
import com.talrator.providers.Byok
import com.talrator.providers.Cloud
import com.talrator.providers.Persona
import com.talrator.settings.AiAgentSettings
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.ui.JBColor
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.util.Alarm
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.ArrayDeque
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JPanel
import kotlin.math.min
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.jvm.internal.Ref

/** IntelliJ IDEA paneli: JCEF ile chat.html/css/js'i yükler.
 *  window.postMessage köprüsü (__HOST=idea) üzerinden webview protokolünü konuşur.
 *  Web arayüzünden gelen JSON mesajlarını işleyen sohbet paneli.
 *  Sohbet paneli. Mesajları Apex Bulut'a gönderir,
 *  cevabı mesajlar listesine ekler. */
@Suppress("DialogTitleCapitalization")
class MkChatPanel(internal val project: Project) : JPanel(BorderLayout()), Disposable {

    companion object {
        /**
         * One panel per project. The first init block fills this map and dispose removes the
         * entry, so forProject returns null before construction or after disposal.
         */
        private val instances = ConcurrentHashMap<Project, MkChatPanel>()
        fun forProject(project: Project): MkChatPanel? = instances[project]

        /** Açık sohbet paneli varsa onu döndürür. */
        fun of(project: Project): MkChatPanel? = instances[project]

        /**
         * Some verbs must be followed by whitespace or end of input, so "yaz kodu" matches but
         * "yazı" does not. Other stems match anywhere in the text because there is no leading
         * boundary.
         */
        private val ACTION_RE = Regex(
            "(oluştur|olustur|yarat|klasör aç|dosya aç|yaz(\\s|$)|kodla|çalıştır|calistir|kur(\\s|$)|sil(\\s|$)|düzelt|ekle(\\s|$)|derle|test et|indir|taşı|kopyala)",
            RegexOption.IGNORE_CASE
        )

        // Görsel üretim niyeti tanıma (TR/EN). Hem isim hem fiil ya da "çiz/üret" gibi güçlü ipuçları.
        private const val IMG_NOUN =
            "(resim|resm|görsel|gorsel|fotoğraf|fotograf|foto|logo|poster|afiş|afis|" +
            "illüstrasyon|illustrasyon|karakter|avatar|duvar kağıdı|wallpaper|kapak|banner|sticker|çizim|cizim|tablo|manzara|portre)"

        /**
         * The noun and verb groups are spliced into IMG_INTENT_RE as raw pattern text, so every
         * alternative here must stay valid regex.
         */
        private const val IMG_VERB =
            "(üret|uret|oluştur|olustur|yap|çiz|ciz|hazırla|hazirla|tasarla|yarat|göster|goster|çıkar|cikar)"

        /**
         * A noun followed within four words by a verb matches, and so does the reverse order. For
         * example, "logo oluştur" matches the first branch, and "create a logo for me" matches the
         * English branch within its 40-character gap. The \S* after a stem lets inflected forms
         * such as "resmini" still count.
         */
        val IMG_INTENT_RE = Regex(
            "\\b$IMG_NOUN\\S*\\s+(?:\\S+\\s+){0,4}?$IMG_VERB\\S*" +
            "|\\b$IMG_VERB\\S*\\s+(?:\\S+\\s+){0,4}?$IMG_NOUN" +
            "|\\b(generate|create|make|draw|design|paint|render)\\b.{0,40}\\b(image|picture|photo|logo|poster|illustration|wallpaper|avatar|artwork|portrait)\\b" +
            "|\\bdraw me\\b",
            RegexOption.IGNORE_CASE
        )

        // Kararsız denge: güçlü “kod üret” ipuçları
        private val IMG_CODE_RE = Regex(
            "\\b(svg|html|css|react|vue|angular|flutter|swift|kotlin|xml|canvas|" +
            "component|bileşen|bilesen|sayfa|ekran|arayüz|arayuz|ui|ux|buton|button|" +
            "dosya|\\.png|\\.jpg|\\.svg|favicon|ikon|icon|kod|script|fonksiyon|function|class|sınıf)\\b", RegexOption.IGNORE_CASE
        )

        // Selamlaşma / küçük sohbet (üretim tetikleyicisi değil)
        private val GREET_RE = Regex(
            "(selam|selamlar|merhaba|meraba|mrb|hey|hi+|hello|günaydın|gunaydin|" +
            "iyi (sabahlar|akşamlar|aksamlar|geceler)|nasılsın|nasilsin|naber|nabersin|" +
            "ne haber|ne var ne yok|nasıl gidiyor|nasil gidiyor|iyi misin|" +
            "teşekkür|tesekkur|teşekkürler|tesekkurler|sağol|sagol|sağ ol|eyvallah|" +
            "eyw|görüşürüz|gorusuruz|kolay gelsin|fıstık|fistik|kanka|knk)", RegexOption.IGNORE_CASE
        )

        // Gerçek bir görev/sorgu ipucu
        private val TASK_HINT_RE = Regex(
            "(dosya|klasör|klasor|kod|hata|stack|log|test|derle|çalıştır|calistir|proje|" +
            "sınıf|sinif|fonksiyon|metot|api|sql|json|git|commit|branch|terminal|komut|" +
            "düzelt|ekle|sil|oluştur|olustur|yaz|oku|aç|ac|göster|goster)(\\s|$)|" +
            "\\b\\w+\\.(java|kt|kts|py|js|ts|tsx|jsx|json|md|txt|yml|yaml|toml|xml|html|css|scss|sql|sh|gradle|properties|env)\\b|" +
            "[/\\\\]", RegexOption.IGNORE_CASE
        )

        /**
         * The four @@...@@ markers are replaced in loadPage, so none of them may be renamed here
         * without also changing that method.
         */
        private val PAGE = """<!DOCTYPE html>
<html lang="tr"><head><meta charset="UTF-8"><title>Apex</title>
<style>@@VARS@@</style>
<style>@@CSS@@</style>
</head><body>
<header id="top">
  <div class="brand"><span class="mark">mk</span><span>Apex</span></div>
  <button id="mode-pill" data-action="toggleAgent" title="Ajan modu: açık projeyi görür, araştırır, dosya değiştirir">Ajan</button>
  <button id="perm-pill" data-action="cyclePerm" data-mode="agent" title="İzin kipi">Agent</button>
  <button id="ghost-top" class="ghost-pill" data-action="toggleGhost" title="Hayalet mod: editörde yazarken gri öneri (Tab ile kabul)">Hayalet</button>
  <span id="usage-pill" class="usage-pill" hidden></span>
</header>
<main id="messages"></main>
<footer id="dock">
  <div id="attachments"></div>
  <div id="code-ctx"><span id="code-preview"></span><button data-action="clearCode" title="Kodu kaldır">✕</button></div>
  <div id="composer">
    <textarea id="input" placeholder="Bir şey sor…  (Enter gönder · Shift+Enter yeni satır)" rows="1"></textarea>
    <div id="composer-bar">
      <button class="chip-btn" data-action="triggerFile" title="Dosya ekle"><svg class="ic" viewBox="0 0 24 24" aria-hidden="true"><path d="M21.44 11.05l-9.19 9.19a6 6 0 0 1-8.49-8.49l9.19-9.19a4 4 0 0 1 5.66 5.66l-9.2 9.19a2 2 0 0 1-2.83-2.83l8.49-8.48"/></svg></button>
      <button class="chip-btn" data-action="triggerImage" title="Resim ekle (veya panodan yapıştır)"><svg class="ic" viewBox="0 0 24 24" aria-hidden="true"><rect x="3" y="3" width="18" height="18" rx="2"/><circle cx="8.5" cy="8.5" r="1.5"/><path d="M21 15l-5-5L5 21"/></svg></button>
      <button class="chip-btn" data-action="getCtx" title="Aktif dosyayı ekle"><svg class="ic" viewBox="0 0 24 24" aria-hidden="true"><path d="M14 2H6a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V8z"/><path d="M14 2v6h6M16 13H8M16 17H8M10 9H8"/></svg></button>
      <button class="chip-btn" id="agent-btn" data-action="toggleAgent" title="Ajan modu: projeyi görür, araştırır, komut çalıştırır"><svg class="ic" viewBox="0 0 24 24" aria-hidden="true"><rect x="3" y="11" width="18" height="10" rx="2"/><circle cx="12" cy="5" r="2"/><path d="M12 7v4M8 16h.01M16 16h.01"/></svg></button>
      <button class="chip-btn" id="ghost-btn" data-action="toggleGhost" title="Hayalet mod: editörde yazarken gri öneri (Tab ile kabul)"><svg class="ic" viewBox="0 0 24 24" aria-hidden="true"><path d="M5 21V10a7 7 0 0 1 14 0v11l-3-2-2 2-2-2-2 2-2-2z"/><path d="M9.5 10h.01M14.5 10h.01"/></svg></button>
      <select id="model-select" title="Model seç"><option value="">Model</option></select>
      <span class="spacer"></span>
      <button id="stop-btn" data-action="stopMessage" title="Durdur (Esc)" hidden><svg class="ic" viewBox="0 0 24 24" aria-hidden="true"><rect x="6" y="6" width="12" height="12" rx="2" fill="currentColor" stroke="none"/></svg></button>
      <button id="send-btn" data-action="sendMessage" title="Gönder (Enter)"><svg class="ic" viewBox="0 0 24 24" aria-hidden="true"><path d="M12 19V5M5 12l7-7 7 7"/></svg></button>
    </div>
  </div>
  <div id="status-bar"></div>
</footer>
<input type="file" id="file-input" multiple accept="*/*" style="display:none">
<input type="file" id="img-input" accept="image/*" style="display:none">
<script>@@SHIM@@</script>
<script>@@JS@@</script>
</body></html>"""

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

        /** Tek bir insert/replace kod yazımını geri alınabilir tek adım yap. */
        internal fun writeApplied(panel: MkChatPanel, label: String, block: () -> Unit) {
            // The named command groups every change in block into a single undo step.
            WriteCommandAction.runWriteCommandAction(panel.project, "Apex: kod uygula", null, Runnable { block() })
            panel.postType("progress") { it.addProperty("text", "✅ $label (Ctrl/⌘+Z ile geri al)") }
        }
    }

    /**
     * Kotlin runs initializers in the order they appear, so this block registers the panel before
     * the browser and query below exist.
     */
    init {
        instances[project] = this
    }

    private val gson = Gson()
    private val browser = JBCefBrowser()
    private val query = JBCefJSQuery.create(browser)
    /**
     * Resumes the most recent stored chat, or starts a fresh one when ChatStore.last() returns
     * null.
     * The stored conversation; generateImage appends to it and persists it through
     * ChatStore.save.
     */
    internal var chat: StoredChat = ChatStore.last() ?: newChatObj()
    /**
     * Used by problemsText to expand a user-given path into a File.
     * Replaced with a fresh instance at the start of every turn, so its edited files and learned
     * notes always describe the current turn only.
     */
    internal var tools: AgentTools = newTools()
    /**
     * One Checkpoints instance is shared by writeNow (save) and by rewind,
     * undo and onRevert (revert), so snapshots and restores refer to the same store.
     * Shared by applyEditToFile, which saves prior contents, and revertLast, which restores them.
     * Otomatik onarımlar da bu defterden geçer.
     */
    private val checkpoints = Checkpoints(project)
    /** Son ajan gönderimlerinin modu — rewind'te yeniden göndermek için. */
    internal var lastAgent = true
    /**
     * Volatile because watchTick and pooled-thread tasks read it; while it is true, watchTick
     * does nothing.
     * Volatile so a thread other than the one running the turn sees the flag; it is set just
     * before the try and cleared in finally, even on early return.
     */
    @Volatile
    private var turnRunning = false   // bir üretim aktif mi

    // Hata özeti → son iyi anlık görüntüler; aynı hata için tamir denemesi sayısı.
    /**
     * Dosya yolu → son başarılı çalışan içerikler (en yeni sonda, en çok 3).
     * RAM'de; IDE yeniden başlarsa sıfırlanır.
     */
    private val goodSnaps = ConcurrentHashMap<String, ArrayDeque<String>>()
    /**
     * Keyed the same way as goodSnaps, counting how many repair attempts have been made for each
     * error.
     * Counts heal attempts per file-and-error signature; a concurrent map, so updates from
     * different threads do not corrupt it.
     */
    private val healAttempts = ConcurrentHashMap<String, Int>()
    private var watchStarted = false
    /** Metinde düzeltme niyeti olup olmadığını arar. */
    private val FIX_RE = Regex("(düzelt|duzelt|hata|bozuk|fix|error|sorun|problem|kırmızı|çalışmıyor|derle|onar)", RegexOption.IGNORE_CASE)

    /**
     * Fed back into classify so the next message's intent can depend on the previous one.
     */
    private var lastIntent: Intent? = null
    /**
     * Holds the lesson ids chosen by the last systemPrompt call; it starts empty and stays empty
     * until a non-blank query selects lessons.
     * Snapshotted by reflect before it hands off to the background task.
     */
    private var usedLessons: List<String> = emptyList()   // bu turda kullanılan öğretici istemler
    /**
     * Saved only after a turn completes; while non-null, the next message is checked against the
     * correction pattern before anything is sent.
     */
    private var lastTurn: TurnInfo? = null                // bu turun özeti

    // Son turun özeti; kullanıcı düzeltmesinden öğrenmek için.
    /** Bir turun özeti: soru, adımlar ve yanıt.
     * Handed to ReflectTask by reflect as the record of the most recent turn.
     */
    internal class TurnInfo(val q: String, val steps: List<String>, val a: String)

    /**
     * Reads a resource from /web on the classpath. It yields an empty string when the resource is
     * missing, so the page still loads without that CSS or script.
     */
    private fun res(name: String): String =
        javaClass.getResourceAsStream("/web/$name")?.bufferedReader()?.use { it.readText() } ?: ""

    /**
     * Drops alpha and formats each channel as two hex digits. For example, Color(30,31,34) becomes
     * "#1e1f22".
     */
    private fun hex(c: Color) = "#%02x%02x%02x".format(c.red, c.green, c.blue)

    /** Webview'in var(--vscode-*) değişkenlerine, IntelliJ'un gerçek temasından değer enjekte eder. */
    private fun themeVars(): String {
        val fg = hex(UIUtil.getLabelForeground())
        val bg = hex(UIUtil.getPanelBackground())
        val inBg = hex(UIUtil.getTextFieldBackground())
        val border = hex(JBColor.border())
        val f = UIUtil.getLabelFont()
        // The page's stylesheet reads VS Code theme variable names, so IntelliJ's label, panel,
        // field and border colours are mapped onto those names. The font size is passed as
        // Font.size with a px unit.
        return ":root{" +
            "--vscode-foreground:$fg;" +
            "--vscode-sideBar-background:$bg;" +
            "--vscode-editor-background:$bg;" +
            "--vscode-input-background:$inBg;" +
            "--vscode-input-foreground:$fg;" +
            "--vscode-widget-border:$border;" +
            "--vscode-panel-border:$border;" +
            "--vscode-descriptionForeground:${hex(JBColor.GRAY)};" +
            "--vscode-dropdown-background:$inBg;" +
            "--vscode-dropdown-foreground:$fg;" +
            "--vscode-errorForeground:#f14c4c;" +
            "--vscode-font-family:'${f.family}',-apple-system,'Segoe UI',sans-serif;" +
            "--vscode-font-size:${f.size}px;" +
            "--vscode-editor-font-family:Menlo,Consolas,'JetBrains Mono',monospace;" +
            "--vscode-list-hoverBackground:rgba(128,128,128,.15);" +
            "}"
    }

    /**
     * The shim must run before chat.js, which is why it sits in the earlier script tag. It
     * emulates acquireVsCodeApi so postMessage stringifies the message and hands it to
     * query.inject. Clipboard writes are sent back as a {type:'copy'} message, while clipboard
     * reads always reject.
     */
    private fun loadPage() {
        // Köprü: webview'in __send()'i ve clipboard'u, IntelliJ iletişimine bağlanır.
        val shim = "window.__HOST='idea';" +
            "window.__send=function(s){${query.inject("s")}};" +
            "window.acquireVsCodeApi=function(){return{postMessage:function(m){window.__send(JSON.stringify(m));},getState:function(){return null;},setState:function(){}};};" +
            "try{Object.defineProperty(navigator,'clipboard',{value:{writeText:function(t){window.__send(JSON.stringify({type:'copy',text:t}));return Promise.resolve();},readText:function(){return Promise.reject();}},configurable:true});}catch(e){}"

        // The CSS and JS file contents are pasted directly into the template, and the resulting
        // string is loaded with loadHTML.
        val html = PAGE
            .replace("@@VARS@@", themeVars())
            .replace("@@CSS@@", res("chat.css"))
            .replace("@@SHIM@@", shim)
            .replace("@@JS@@", res("chat.js"))
        browser.loadHTML(html)
    }

    /**
     * Gson output is embedded directly as a JavaScript object literal. The page therefore receives
     * the same event shape as a VS Code webview message, with the data in event.data.
     */
    private fun post(obj: JsonObject) {
        val json = gson.toJson(obj)
        // "about:blank" and 0 are only the script URL and line number that JCEF reports with
        // errors from this snippet.
        browser.cefBrowser.executeJavaScript(
            "window.dispatchEvent(new MessageEvent('message',{data:$json}));", "about:blank", 0)
    }

    /**
     * The creation timestamp in milliseconds serves as the id, and also as the updated time.
     */
    private fun newChatObj() = StoredChat(System.currentTimeMillis().toString(), "Yeni sohbet", System.currentTimeMillis())

    /**
     * "type" is added first and the builder then appends fields. For example,
     * postType("progress"){ it.addProperty("text", "x") } sends {"type":"progress","text":"x"}.
     */
    internal fun postType(type: String, build: (JsonObject) -> Unit = {}) {
        post(JsonObject().apply { addProperty("type", type); build(this) })
    }

    /**
     * Saves the current chat before replacing it, so switching to a new chat never drops unsaved
     * turns. Fresh tools go with the new chat, and the page is told to clear its messages.
     */
    fun newChat() {
        ChatStore.save(chat)
        chat = newChatObj()
        tools = newTools()
        postType("clear")
    }

    /**
     * Saves the current chat first, so it appears in the list with its latest state.
     */
    fun history() {
        ChatStore.save(chat)
        val all = ChatStore.chats()
        // With no stored chats, a progress line is shown in the page instead of opening an empty
        // popup.
        if (all.isEmpty()) { postType("progress") { it.addProperty("text", "Kayıtlı sohbet yok.") }; return }
        val fmt = SimpleDateFormat("d MMM HH:mm")
        // Titles are cut to 60 characters and followed by the update time, formatted like "5 Mar
        // 14:07" in the default locale.
        val labels = all.map { it.title.take(60) + "  ·  " + fmt.format(Date(it.updated)) }
            .let { l -> l.mapIndexed { i, s -> l.subList(0, i).count { it == s }.let { n -> if (n > 0) "$s (${n + 1})" else s } } }
        // The picked label is mapped back to its chat by position. A label that repeats an earlier
        // one gets a running number, such as " (2)", so each label resolves to its own chat.
        JBPopupFactory.getInstance()
            .createPopupChooserBuilder(labels).setTitle("Sohbet geçmişi")
            .setItemChosenCallback { picked ->
                HistoryPick(labels, this, all)(picked)
            }.createPopup().showInFocusCenter()
    }

    /**
     * The two-argument remove deletes the entry only while it still points to this panel, so a
     * newer panel registered for the same project is kept.
     */
    override fun dispose() {
        // Two-argument remove drops the entry only if it still maps to this panel, so a newer
        // panel for the same project stays registered.
        instances.remove(project, this)
    }

    /**
     * This block must come after the browser and query fields, since it uses both. Registering
     * them with Disposer ties their release to this panel's disposal. The handler forwards each
     * string from the page to onMessage and returns null, so no reply is sent back. The page is
     * loaded last, once the handler is attached.
     */
    init {
        Disposer.register(this, browser); Disposer.register(this, query)
        query.addHandler { m -> onMessage(m); null }
        add(browser.component, BorderLayout.CENTER)
        loadPage()
    }

    /*
     * Takes raw JSON strings from a web chat view and dispatches them in onMessage by their "type"
     * field, and for "cmd" messages by their "cmd" field. Each message leads to a settings change, a
     * dialog on the UI thread, work run through bg, or an editor action. Replies go back to the view
     * through postType, tagged with a type. The panel holds the current stored chat and an AgentTools
     * instance for the project. A "ready" message replays that chat, usage and the current mode to the
     * view.
     */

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
    internal fun restore() = postType("restore") {
        val a = JsonArray()
        chat.messages.forEach { m ->
            val e = JsonObject(); e.addProperty("role", m.role); e.addProperty("text", m.text)
            e.addProperty("provider", m.provider ?: ""); a.add(e)
        }
        it.add("messages", a)
    }

    internal fun onMessage(raw: String) {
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
                    McpAddDialog(project, McpPathHandler(this)).show()
                }
                "mcpStatus" -> bg {
                    McpHub.ensureLoaded(project.basePath)
                    postType("info", McpInfoText)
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
            "setLang" -> { val l = (m.get("lang")?.asString ?: "").lowercase(); if (l == "tr" || l == "en") AiAgentSettings.getInstance().language = l; postType("lang") { it.addProperty("lang", AiAgentSettings.getInstance().language) } }
            "setAutoSwitch" -> AiAgentSettings.getInstance().autoSwitch = m.get("on")?.asBoolean ?: true
            "addKey" -> ApplicationManager.getApplication().invokeLater { ByokDialog(project) { onMessage("{\"type\":\"getModels\"}") }.show() }
            "userMessage" -> bg { handleUser(m) }
            "getWorkspaceContext" -> sendActiveFile()
            "getUsage" -> sendUsage()
            "saveImage" -> saveImage(m.get("image")?.asString ?: "", m.get("prompt")?.asString ?: "")
            "previewEdit" -> previewEdit(m.get("path")?.asString ?: "", m.get("content")?.asString ?: "")
            "applyEdit" -> applyEdit(m.get("path")?.asString ?: "", m.get("content")?.asString ?: "")
            "applyCode" -> applyCode(m.get("code")?.asString ?: "")
            "setModel" -> AiAgentSettings.getInstance().model = (m.get("model")?.asString ?: "").let { if (it == "__fast__") "" else it }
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
                // BYOK labels are added after the cloud models' labels; ModelsPayload lists the BYOK
                // ids right after "__fast__" and adds the current choice and the failing providers.
                val byok = Byok.entries(); byok.forEach { labels[it.first] = it.second }
                postType("models", ModelsPayload(meta, byok, models, labels))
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

    /*
     * Binds a Swing panel to one stored chat and lets the user rewind or retry earlier turns, undo the
     * last turn's file edits, check edited files for errors and run memory and lesson slash commands.
     * Agent tools write files through writeNow, which first saves the previous content into the
     * panel's Checkpoints store. Rewind and undo later restore files from the checkpoint ids attached
     * to user messages. After any restore the VFS is refreshed and the outcome is reported to the view
     * as typed messages.
     */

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
        onCreate = { file -> checkpoints.save(file.path, null) }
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
        // /geri undoes the last step, as the agent's write notices tell the user, and ends the turn.
        if (t.equals("/geri", ignoreCase = true)) { revertLast(); postType("progress") { it.addProperty("kind", "done") }; return true }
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

    /*
     * Chat panel logic that links IDE error detection to file repair. ideErrors reads syntax errors
     * for a file, first from PSI error elements and then from the open editor's red error-stripe
     * highlighters, and problemsText and healForTurn pass those errors on. healFile compares the
     * current text with known-good baselines from baselinesFor: recent working snapshots that snapGood
     * keeps in RAM, the git HEAD version, and a live file for archive paths. It writes a restore plan
     * and keeps it only if the IDE then reports fewer errors. startWatchOnce registers one debounced
     * document listener whose lifetime is tied to the panel's disposal.
     */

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

    /** Onarım sonucu: kullanıcıya gösterilecek mesaj "fixedMsg", modele giden bilgi "brief".
     * fixedMsg is nullable while brief is always present.
     * A non-null fixedMsg means the heal produced a user-facing message, and watchTick stops
     * there.
     */
    internal class HealResult(val fixedMsg: String?, val brief: String)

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

    /*
     * Hosts a project-bound chat panel that watches files and tries to heal IDE errors, reflects on
     * the last turn, reports account usage, previews or applies agent edits inside the project root,
     * applies code to the active editor, generates and saves images, and sends the active file as
     * context. Results reach the panel as typed messages through postType. Slow work goes to pooled
     * threads through bg, while editor, document and dialog work is deferred with invokeLater. The
     * watcher reads the turnRunning flag and the healAttempts map, and reflect reads lastTurn and
     * usedLessons, which other panel code sets.
     */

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
                        postType("info", IdeErrorNotice(rel, errs))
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
                bg(ReflectTask(signal, t, note ?: "", this, ul))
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
                ApplicationManager.getApplication().invokeLater { showEditPreview(f, this, newContent) }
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
                ApplicationManager.getApplication().invokeLater { applyEditToFile(f, this, newContent, path) }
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
                            doc.replaceString(0, doc.textLength, plan.content)
                            FileDocumentManager.getInstance().saveDocument(doc)
                        }
                        is SmartApply.Plan.Region -> {
                            // Offsets are computed before the write from zero-based line indices,
                            // so the label adds 1; endLine's end offset excludes the line break.
                            val s = doc.getLineStartOffset(plan.startLine); val e = doc.getLineEndOffset(plan.endLine)
                            write("${plan.startLine+1}. satırdan itibaren değiştirildi") {
                                doc.replaceString(s, e, plan.replacement)
                                FileDocumentManager.getInstance().saveDocument(doc)
                            }
                            // Caret and scroll move after the write so the user lands on the
                            // replaced region.
                            ed.caretModel.moveToOffset(s); ed.scrollingModel.scrollToCaret(ScrollType.CENTER)
                        }
                        is SmartApply.Plan.Merge -> {                            // büyük dosya: birleştirme arka planda
                            postType("progress") { it.addProperty("text", "Büyük dosya — yalnız değişen parçaya etki, içerik bağlama alınmadı…") }
                            // The pre-edit text snapshot and the live document go to ApplyCodeMerge off
                            // the UI thread.
                            bg(ApplyCodeMerge(whole, clean, this, doc, plan))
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
                        postType("imageResult") { it.addProperty("url", r.image); it.addProperty("prompt", r.prompt); it.addProperty("model", r.model); it.addProperty("original", text) }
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
                    } catch (e: Exception) { postType("error", SaveImageErrorBody(e)) }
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

    /*
     * Builds the text sent to a chat model and feeds host-side requests into the chat view.
     * systemPrompt joins persona, mode instructions, a self-description, the permission hint, project
     * rules, memory, relevant lessons and system info. It also records which lessons it picked in
     * usedLessons, so that field reflects only the most recent call. projectContext separately lists
     * project files, ranks them against a query and appends the open editor's name and selection,
     * hiding sensitive paths. stripThink cleans model replies, while injectCode and askFromHost push
     * messages to the UI through postType and handleUser.
     */

    /**
     * toolsOn defaults to agent, so a caller can pass agent=true with toolsOn=false to get the
     * short chat-only instruction instead of the full tool guide; with agent=false and
     * toolsOn=false the mode section is empty.
     */
    private fun systemPrompt(agent: Boolean, toolsOn: Boolean = agent, query: String = ""): String {
        val persona = Persona.of(AiAgentSettings.getInstance().language)
        // Ajan modunda tam yetki dili; sohbetse selamlara araç çağırmamayı öğret.
        val agentCtx = if (toolsOn) {
            "\n\nAJAN MODU: Araçlarla GERÇEKTEN iş yaparsın. Kullanıcıya \"yapamam\" ya da \"şu komutu sen çalıştır\" DEME; önce araçları kullan.\n" +
            "- Klasör/dosya için list_dir ve read_file; komut için run_command; dosya değişikliği için küçük düzeltmede edit_file (search/replace), yeni dosyada write_file; Agent ve Auto kiplerinde değişiklik DOĞRUDAN dosyaya yazılır (geri alınabilir); araştırma için search_web ve fetch_url.\n" +
            "- Selamlaşma, hal hatır sorma, teşekkür, şaka veya genel sohbet mesajlarında ARAÇ ÇAĞIRMA; dosya açma/okuma. Sadece kısa sohbet cevabı ver. Araçları yalnızca kullanıcı somut bir iş istediğinde (dosya oku/yaz, komut çalıştır, ara) kullan.\n" +
            "- Kullanıcı iş istediğinde (düzelt, ekle, çalıştır, derle…) KENDİN YAP; \"Uygulayayım mı?\", \"Uygula'ya bas\", \"şunu sen yap\" DEME. Yalnızca \"nasıl yapılır?\" gibi bir SORU sorulduysa kod örneğiyle cevap ver. Mesajın sonundaki [MESAJ TÜRÜ] satırına uy.\n" +
            "- Dosya adı verilmediyse: [AÇIK DOSYA] bölümündeki editörde açık dosyayı kullan; yoksa code_search/find_symbol ile bul. Dosyayı sormadan ilerle.\n" +
            "- ONARIM: Kod bozulduysa önce NE DEĞİŞTİĞİNE bak ([ONARIM BİLGİSİ] ESKİDEN/ŞİMDİ, git aracı, problems aracı). Bozulan parçayı ESKİ ÇALIŞAN haline getir; davranışı/anlamı DEĞİŞTİRME (bileşeni başka bileşenle, ifadeyi düz metinle değiştirme, koşulu silme). Emin değilsen aynı kalıbın projedeki benzer kullanımlarını code_search/find_references ile bul. Arşiv klasörlerine (_to_delete, _eski, src_old) DEĞİL asıl dosyaya yaz. Hata gidene kadar kendin devam et.\n" +
            "- ÇALIŞTIRMA/GITHUB: \"çalıştır/başlat/derle/test\" denince project_scripts ile nasıl yapıldığını bul; biten komutlar için run_command, bitmeyenler (dev sunucusu, watch, emulator) için start_process + process_output (işin bitince stop_process). GitHub durumu için github aracı; commit/push için run_command (git add/commit/push); PR için github pr_create.\n" +
            "- Klasör/dosya OLUŞTURMA istenirse (masaüstü dahil, proje dışı olabilir): \"Masaüstü\" = ~/Desktop. Önce run_command ile mkdir -p, sonra write_file ya da run_command ile dosyayı yaz. \"Önce sen klasör aç\" veya \"ben yapamam\" DEME; kendin yap, kullanıcıya sadece onay penceresi çıkar.\n" +
            "- Emin olmadığın kütüphane/hata/API'yi tahmin etme, önce ara. Değişiklikten sonra mümkünse test/build çalıştırıp doğrula.\n" +
            "- remember aracını yalnızca kullanıcı AÇIKÇA kalıcı bir tercih söylediğinde (\"her zaman\", \"asla\", \"hatırla\") kullan.\n" +
            "- Araç sonuçlarını özetle, ham çıktıyı olduğu gibi yapıştırma."
        } else if (agent) "\n\nSOHBET: Bu mesaj selamlaşma/sohbet. Araç çağırma, proje dosyası okuma; persona tonunda 1-3 cümleyle cevap ver."
        else ""
        // Kalıcı hafıza + bu isteğe uygun öğrenilmiş dersler.
        val mem = ChatStore.memory().takeLast(30).takeIf { it.isNotEmpty() }
            ?.joinToString("\n", prefix = "\n\nHAFIZA (kullanıcının kalıcı tercihleri):\n") { "- $it" } ?: ""
        // A blank query skips lesson selection entirely, so greetings or empty turns carry no
        // lessons and reset usedLessons to an empty list.
        val relLessons = if (query.isBlank()) emptyList() else Learn.pickRelevant(ChatStore.lessons(), query, project.basePath)
        // Overwritten on every call, so whoever reads usedLessons after a request must do so
        // before the next systemPrompt call replaces it.
        usedLessons = relLessons.map { it.id }
        val les = relLessons.takeIf { it.isNotEmpty() }
            ?.joinToString("\n", prefix = "\n\nÖĞRENDİKLERİM (önceki işlerden dersler; uygunsa uygula, kullanıcıya söyleme):\n", transform = LessonLineFormat) ?: ""
        // Kendini tanıt — model kendisi hakkındaki sorularda (sürüm, izin kipi, çalışma mantığı, donanım)
        // doğru cevap versin, uydurmasın diye.
        val ver = PluginManagerCore.getPlugin(PluginId.getId("com.talrator.apex"))?.version ?: "?"
        // The version falls back to "?" when the plugin manager cannot find the plugin. Memory is
        // reported in MB, so a maxMemory of 2147483648 bytes is shown as 2048.
        val self = "\n\n[KENDİN HAKKINDA — doğru bilgi, uydurma] Sen Apex AI Code'sun (IntelliJ eklentisi, sürüm $ver, yapımcı Deniz Örnek, Apache-2.0). " +
            "İzin kipi: ${Policy.mode(project).name} (Ask: sadece okur; Agent: değişiklikler taslak, komutlar onaylı; Auto: güvenli işler onaysız). " +
            "Hayalet mod: ${if (Ghost.enabled()) "AÇIK" else "KAPALI"} — editörde yazarken gri satır tamamlama önerir (Tab kabul, Esc vazgeç); durum çubuğundaki \"✨ Apex\" öğesine tıklayarak ya da Tools menüsünden açılıp kapanır. " +
            "Her yanıtın altında kodun hangi sağlayıcıya gittiğini gösteren veri akışı rozeti vardır (☁ bulut, 🔑 kendi anahtarın, 💻 yerel); .env/anahtar/sertifika dosyaları hiçbir kipte okunmaz ve giden isteklerde gizli değerler otomatik maskelenir. Çalışma mantığı: sohbet modeli araçlarla (dosya oku/yaz, ara, komut, web, MCP) projeyi gezer; yazma işleri kipe göre taslak ya da doğrudan yapılır. Erişim: kendi anahtarın (BYOK) veya erişim kodu; anahtarsız herkese açık kullanım kapalı. Donanım: ${Runtime.getRuntime().availableProcessors()} çekirdek, JVM en çok ${Runtime.getRuntime().maxMemory() / (1024 * 1024)} MB. " +
            "Güncellemeler mağazadan gelir; sunucu eski sürümü zorunlu güncellemeye alabilir. Bilmediğin özelliği uydurma."
        // kişilik → ajan bağlamı → kendini tanıt → izin kipi ipucu → proje kuralları → hafıza → dersler → sistem bilgisi
        return persona + agentCtx + self + Policy.hint(Policy.mode(project)) + Rules.forProject(project.basePath) + mem + les + "\n\n" + sysInfo()
    }


    /**
     * Proje dosya listesi + (arama sorgusu verilmişse) ilgililik sırasıyla ilk dosyalar.
     * Bağımlılık/derleme klasörleri ve hassas yollar atlanır; sonuna açık dosya adı ve seçili kod eklenir.
     */
    private fun projectContext(query: String = ""): String {
        // Without a project base path there is nothing to list, so the whole context is an empty
        // string.
        val base = project.basePath ?: return ""
        // onEnter returns false for directories with these names, so their entire subtrees are
        // pruned from the walk rather than filtered file by file.
        val skip = setOf("node_modules", ".git", ".idea", "build", "out", "dist", ".gradle", "target", ".venv", "__pycache__")
        val files = mutableListOf<String>()
        // Only regular files are recorded, capped at 3000 entries, and paths are stored relative
        // to the base so the prompt never shows absolute locations.
        File(base).walkTopDown().onEnter { f -> f.name !in skip }.forEach { f ->
            if (f.isFile && files.size < 3000 &&
                !Secrets.isSensitivePath(f.path, base)) // hassas yollar listede de yok
                files.add(f.relativeTo(File(base)).path)
        }
        // Editor and selection state is read inside a read action, as the IntelliJ platform
        // requires for model access off the event thread.
        val active = ReadAction.compute<String, RuntimeException> {
            val ed = FileEditorManager.getInstance(project).selectedTextEditor
            // When the open file is sensitive, both its name and any selected text are left out,
            // leaving the active section empty.
            val blocked = ed?.virtualFile?.path?.let { Secrets.isSensitivePath(it, base) } == true
            buildString {
                // Korumalı dosya açıksa adını da sızdırma.
                val name = ed?.virtualFile?.takeIf { !blocked }?.name
                if (name != null) append("Açık dosya: $name\n")
                // The selection is cut to 6000 characters and is added only when it contains
                // non-whitespace text.
                ed?.selectionModel?.selectedText?.take(6000)?.let { if (!blocked && it.isNotBlank()) append("Seçili kod:\n```\n$it\n```\n") }
            }
        }
        // Ranking runs only for a non-blank query; otherwise the relevance block is omitted.
        val ranked = if (query.isBlank()) emptyList()
            else Relevance.rank(File(base), files, query)
        val rankBlock = if (ranked.isEmpty()) "" else
            "\n\n[İsteğe en ilgili dosyalar — önce bunlara bak]\n" + ranked.joinToString("\n") { "- $it" }
        // The header reports the shown count against the total; with 3000 collected files it reads
        // "150 / 3000", and only the first 150 paths follow.
        return "${rankBlock}\n\n[Proje dosyaları (ilk ${min(files.size, 150)} / ${files.size})]\n" +
            files.take(150).joinToString("\n") + "\n$active"
    }
    /**
     * Akıl yürütme modelinin düşünce bloğunu çıkar: hem tam <think>...</think>
     * kalıbını hem de açılış etiketi olmadan baştan `</think>`'e kadar olan kısmı.
     */
    fun stripThink(t: String): String {
        // The non-greedy match removes each complete think block separately, so
        // "<think>a</think>x<think>b</think>y" becomes "xy".
        var s = t.replace(Regex("<think>[\\s\\S]*?</think>", RegexOption.IGNORE_CASE), "")
        // Açılış etiketi yok ama kapanış var → baştan kapanışa kadar olan kısım düşüncedir, kaldır.
        s = s.replace(Regex("^[\\s\\S]*?</think>", RegexOption.IGNORE_CASE), "")
        // A second pass has already dropped everything from the start up to the first leftover
        // closing tag, turning "plan</think>answer" into "answer". Trimming then removes
        // whitespace left around the removed blocks.
        return s.trim()
    }

    /** Verilen kodu sohbet arayüzüne gönderir. */
    fun injectCode(code: String) = postType("injectCode") {
        // The code travels as a JSON string primitive under the "code" key of the injectCode
        // message.
        it.add("code", com.google.gson.JsonPrimitive(code))
    }

    /**
     * Dışarıdan gelen isteği sohbete sokar: kullanıcı balonunu gösterir ve
     * mesajı kullanıcıdan gelmiş gibi işler.
     */
    fun askFromHost(text: String, code: String? = null, agent: Boolean = true) {
        // The echo is posted first, so the user bubble appears before any response work starts.
        postType("echoUser") { it.addProperty("text", text) }
        // The payload mirrors what the chat UI sends, so handleUser processes it exactly like a
        // typed message.
        handleUser(JsonObject().apply {
            addProperty("text", text)
            // With a null code the "code" property is left out entirely rather than set to JSON
            // null.
            code?.let { addProperty("code", it) }
            addProperty("agentMode", agent)
        })
    }

    /*
     * Runs one chat turn of an IDE panel. It resolves slash commands and learning hooks, settles agent
     * mode and the intent, and may short-cut to image generation or a ready repair. Otherwise it
     * builds an enriched prompt from web search, selected code, attachments, project context and
     * trimmed history, then loops over model calls, running requested tools and feeding their results
     * back until a plain answer arrives. On task turns that answer can trigger up to three IDE
     * syntax-check correction rounds. The turn is bracketed by turnRunning and checkpoints.begin/end,
     * and it needs chat and checkpoints assigned before handleUser runs.
     */

    // Kullanıcı mesajını işler: niyet sınıflandırma, ajan/araç döngüsü ve doğrulama.

    private fun handleUser(m: JsonObject) {
        // A message with no text field ends the call with nothing posted or stored.
        val text = m.get("text")?.asString ?: return
        if (handleSlash(text)) return

        // Öğrenme, bir önceki işi kullanıcı düzelttiyse anlamak için gönderim öncesi karar ver.
        lastTurn?.let { lt ->
            if (Learn.CORRECTION_RE.containsMatchIn(text.trim())) reflect("correction", text)
        }

        // A missing agentMode field means agent mode is on.
        var agentMode = m.get("agentMode")?.asBoolean ?: true
        // Eylem isteği: kullanıcı ajan modunu açmayı unutsa bile ajanı devreye al.
        if (!agentMode && ACTION_RE.containsMatchIn(text)) {
            agentMode = true
            postType("progress") { it.addProperty("text", "Otonom: anlık işlem algılandı, ajan devrede…") }
        }
        // takeUnless maps an explicit JSON null to a Kotlin null, so both absent and null fields
        // count as "no code" in the blank checks below.
        val code = m.get("code")?.takeUnless { it.isJsonNull }?.asString
        val image = m.get("imageBase64")?.takeUnless { it.isJsonNull }?.asString
        val files = m.getAsJsonArray("attachedFiles")

        // İstek resim üretimiyse ve hiçbir ek yoksa, otomatik modda doğrudan resim üret.
        val hasFiles = files != null && files.size() > 0
        // Direct image generation happens only when there is no image, file or code attached, auto
        // switching is enabled, the text reads as an image request and Cloud.imageGen() is true.
        // The turn then ends without touching the chat history.
        if (image.isNullOrBlank() && !hasFiles && code.isNullOrBlank() &&
            AiAgentSettings.instance.autoSwitch && isImageRequest(text) && Cloud.imageGen()
        ) {
            generateImage(text)
            return
        }

        // Niyeti sınıflandır → bu tur için ne gerekiyor. Sohbet ise araç yok.
        val hasAttachment = hasFiles || !code.isNullOrBlank() || !image.isNullOrBlank()
        val intent = IntentRouter.classify(text, hasAttachment, lastIntent)
        lastIntent = intent
        // A CHAT intent never uses the agent, even when agent mode is on or was forced on by
        // ACTION_RE.
        val useAgent = agentMode && intent != Intent.CHAT

        // MCP araçlarını yalnızca iş görevlerinde yükle.
        if (agentMode && intent == Intent.TASK) {
            if (McpHub.configFiles(project.basePath).isNotEmpty())
                postType("progress") { it.addProperty("text", "MCP araçları yükleniyor…") }
            // Load failures are swallowed, so the turn continues with whatever tools are
            // available.
            try { McpHub.ensureLoaded(project.basePath) } catch (_: Exception) {}
        }
        val turnTools: JsonArray? = IntentRouter.toolsFor(intent, agentMode)

        // /ara komutu: web araması yapıp sonuçları soruya ekle.
        var question = text
        // DOT_MATCHES_ALL lets the query span lines. For example, "/ara kotlin flow" gives q =
        // "kotlin flow", and the question becomes that query plus at most 6000 characters of
        // results. A failed search is embedded as text instead of aborting the turn.
        val araM = Regex("^/ara\\s+(.+)$", RegexOption.DOT_MATCHES_ALL).find(text.trim())
        if (araM != null) {
            postType("progress") { it.addProperty("text", "Web'de aranıyor…") }
            val q = araM.groupValues[1].trim()
            val res = try {
                Cloud.getText("/search?q=" + URLEncoder.encode(q, "UTF-8"))
                    .take(6000)
            } catch (e: Exception) { "(arama başarısız: ${e.message})" }
            question = "$q\n\n[Web arama sonuçları]\n$res"
        }

        if (!code.isNullOrBlank()) question += "\n\nSeçili kod:\n```\n${code.take(20000)}\n```"
        files?.forEach { el ->
            val o = el.asJsonObject
            // A missing name is checked as an empty string; skipped files still produce a progress
            // line.
            if (Secrets.isSensitivePath(o.get("name")?.asString ?: "", project.basePath)) {
                // Hassas dosyalar sağlayıcıya gönderilmez.
                postType("progress") { it.addProperty("text", "Hassas dosya atlandı: ${o.get("name")?.asString}") }
            } else {
                question += "\n\n[Ek dosya: ${o.get("name")?.asString}]\n```\n${o.get("content")?.asString?.take(20000)}\n```"
            }
        }
        // Proje bağlamını yalnızca iş görevlerine ekle.
        if (agentMode && intent == Intent.TASK) question += projectContext(text)
        // Niyete göre ipucu.
        if (agentMode) question += IntentRouter.hint(intent, AiAgentSettings.instance.language)

        // The checkpoint id is stored on the user message; the matching end() is in finally, so
        // every path out of the try closes it.
        val cpId = checkpoints.begin(text)
        turnRunning = true
        lastAgent = agentMode
        // Clears any earlier stop request so it cannot abort this turn's calls.
        Cloud.resetCancel()
        chat.messages.add(StoredMsg("user", text, null, cpId))
        if (chat.title == "Yeni sohbet") chat.title = text.take(50)
        chat.updated = System.currentTimeMillis()
        tools = newTools()

        try {
            // Onarım: araç ajanını başlatmadan önce hazır bir düzeltme ara.
            // Bulunamazsa normal akış sürer.
            if (agentMode && intent == Intent.TASK) {
                // A throwing repair counts as "no fix, no detail", and the normal flow continues.
                val healed = try { healForTurn(text) } catch (_: Throwable) { null to "" }
                val hx = healed.first
                if (hx != null) {
                    chat.messages.add(StoredMsg("ai", hx, "Apex Onarım"))
                    ChatStore.save(chat)
                    postType("response") {
                        it.addProperty("text", hx); it.addProperty("model", "Apex Onarım")
                    }
                    // Returning here still runs finally, so turnRunning is cleared and the
                    // checkpoint ended.
                    return
                }
                // Onarım ayrıntısını soruya ekle.
                question += healed.second
            }
            val msgs = JsonArray()
            val sys = JsonObject(); sys.addProperty("role", "system")
            sys.addProperty("content", systemPrompt(agentMode, useAgent, text))
            msgs.add(sys)
            // Geçmişi al, mesajları kısalt ve yalnızca ilgililerini tut. Sohbet
            // daha dar bir pencere kullanır.
            val histBudget = if (intent == Intent.CHAT) 6 else 24
            val perMsg = if (intent == Intent.CHAT) 600 else 1500
            // dropLast(1) excludes the user message just added, which is sent separately as the
            // enriched question. For CHAT this takes the last 6 messages at 600 characters each
            // and compacts them to 6; other intents take 24 at 1500 and compact to 8.
            val history = chat.messages.dropLast(1).takeLast(histBudget)
                .map { (if (it.role == "user") "user" else "assistant") to it.text.take(perMsg) }
            val relevant = Relevance.compact(history, if (intent == Intent.CHAT) 6 else 8)
            for ((role, content) in relevant) {
                val ho = JsonObject(); ho.addProperty("role", role); ho.addProperty("content", content); msgs.add(ho)
            }
            // The model receives the enriched question, while the stored chat keeps only the raw
            // text.
            val uo = JsonObject(); uo.addProperty("role", "user"); uo.addProperty("content", question); msgs.add(uo)

            val steps = mutableListOf<String>()
            var used = ""
            var reply: Cloud.Reply? = null
            var finalText = ""

            // Akış: gelen parçaları arayüze token olarak ilet.
            val maxRounds = IntentRouter.maxRounds(intent)
            var streamed = false
            var fixRounds = 0     // en fazla üç doğrulama turu
            val askTask = intent == Intent.TASK
            // Sets streamed, so a retry knows partial tokens were already shown and must be reset.
            val onDelta: ((String) -> Unit)? = { d ->
                postType("token") { it.addProperty("text", d) }; streamed = true
            }

            // Each round either ends with a plain answer or runs tool calls and loops. If every
            // round is used up, finalText stays blank and the fallback below applies.
            for (i in 0 until maxRounds) {
                // Görsel yalnızca ilk turda gönderilir.
                streamed = false
                val r = try {
                    Cloud.chatRaw(msgs, turnTools, if (i == 0) image else null, onDelta, askTask)
                } catch (e: Exception) {
                    // Kullanıcı durdurduysa ya da hata kapasiteyle ilgili değilse yukarı ilet;
                    // aksi halde araçsız bir kez daha dene.
                    if (Cloud.wasCancelled()) throw e
                    // Only errors whose message matches the busy/capacity/unreadable-image pattern
                    // are retried, once and without tools. Any other error, or a failure of the
                    // retry itself, reaches the outer catch.
                    if (!Regex("429|dolu|kapasite|ulaşılamıyor|resim okunamadı", RegexOption.IGNORE_CASE).containsMatchIn(e.message ?: "")) throw e
                    // Clears partially streamed tokens so the retried answer does not append to
                    // them.
                    if (streamed) { postType("streamReset"); streamed = false }
                    postType("progress") { it.addProperty("text", "yoğun, tekrar…") }; Thread.sleep(1500)
                    Cloud.chatRaw(msgs, null, if (i == 0) image else null, onDelta)
                }
                // A reply with a blank model name keeps the earlier model and reply for the
                // response metadata.
                if (r.model.isNotBlank()) { used = r.model; reply = r }

                if (r.toolCalls.size() == 0) {
                    finalText = stripThink(r.text)
                    // Doğrulama döngüsü: düzenlenen dosyalarda IDE sözdizimi hataları varsa
                    // bunları modele bildir ve düzeltmesini iste.
                    if (fixRounds < 3 && askTask && (tools.edited.isNotEmpty() || agentMode)) {
                        fixRounds++
                        // Düzenlenen dosyalar ve arşiv dışındaki aktif dosya.
                        val targets = LinkedHashSet<File>().apply {
                            addAll(tools.edited)
                            activeIoFile()?.let { if (!Repair.isArchivePath(relOfBase(it))) add(it) }
                        }
                        val errs = syntaxErrors(targets)
                        if (errs.isNotEmpty()) {
                            postType("progress") { it.addProperty("text", "otomatik doğrulama: hatalar düzeltiliyor…") }
                            postType("streamKeep")
                            steps.add("doğrulama: ${errs.size} hata")
                            // The draft answer is appended as an assistant turn and the error list
                            // as a user turn, then the loop continues so the model can respond to
                            // them.
                            msgs.add(JsonObject().apply { addProperty("role", "assistant"); addProperty("content", finalText.ifBlank { "Tamamlandı." }) })
                            msgs.add(JsonObject().apply {
                                addProperty("role", "user")
                                addProperty("content", "[Doğrulama] Değiştirdiğin dosyalarda IDE şu hataları buldu:\n" +
                                    errs.joinToString("\n") { "- $it" } +
                                    "\nDosyayı read_file ile YENİDEN oku, bozulan parçayı eski çalışan haline getir (davranışı değiştirme), asıl dosyaya yaz (arşiv kopyasına değil); hata gidene kadar bırakma.")
                            })
                            finalText = ""   // düzeltmeden sonra yanıt yeniden beklenir
                            continue
                        }
                    }
                    break
                }

                // Araç çağrıları: akışı koru, çağrıları sırayla yürüt (en fazla 6).
                postType("streamKeep")
                val assistantMsg = JsonObject(); assistantMsg.addProperty("role", "assistant")
                // A tool-calling reply with no text is sent with null content rather than an empty
                // string.
                if (r.text.isBlank()) assistantMsg.add("content", JsonNull.INSTANCE)
                else assistantMsg.addProperty("content", r.text)
                assistantMsg.add("tool_calls", r.toolCalls)
                msgs.add(assistantMsg)

                // Only the first six tool calls are executed in a round, and in order.
                for (tcRaw in r.toolCalls.take(6)) {
                    val tc = tcRaw.asJsonObject
                    val fn = tc.getAsJsonObject("function")
                    val name = fn.get("name").asString
                    val args = try { JsonParser.parseString(fn.get("arguments")?.asString ?: "{}").asJsonObject } catch (e: Exception) { JsonObject() }
                    // The progress label uses the first present of path, command, query or url,
                    // cut to 70 characters. For example, "read_file src/A.kt".
                    val arg = args.get("path")?.asString ?: args.get("command")?.asString ?: args.get("query")?.asString ?: args.get("url")?.asString ?: ""
                    val what = (name + " " + arg.take(70)).trim()
                    postType("progress") { it.addProperty("text", what) }
                    steps.add(what)

                    val result = tools.exec(name, args).take(6000)
                    val tm = JsonObject(); tm.addProperty("role", "tool")
                    // The id ties each tool result to its call. Results are capped at 6000
                    // characters before going back to the model.
                    tm.addProperty("tool_call_id", tc.get("id")?.asString ?: "")
                    tm.addProperty("content", result); msgs.add(tm)
                }
            }
            if (finalText.isBlank()) finalText = if (agentMode) "Adım sınırına ulaştım; yapabildiklerimi yukarıda listeledim. Devam etmemi istersen yaz." else "(boş yanıt)"

            // Steps are prefixed as bullets. Steps "read_file a.kt" and "doğrulama: 2 hata" give
            // "• read_file a.kt\n• doğrulama: 2 hata\n\n" followed by the answer.
            var out = (if (steps.isNotEmpty()) steps.joinToString("\n") { "• $it" } + "\n\n" else "") + finalText
            if (tools.learned.isNotEmpty()) {
                out += "\n\n🧠 _Hatırladım: ${tools.learned.joinToString(" · ")}_"
            }
            val model = used.ifBlank { "Apex Bulut" }
            // Kullanıcı düzeltmesini algılayabilmek için bu turu sakla.
            lastTurn = TurnInfo(text, steps.toList(), finalText)
            // Çok adımlı işlerden sonra otomatik ders çıkar.
            if (intent == Intent.TASK && steps.size >= 3) reflect("auto")
            // Maskelenen gizli değer varsa kullanıcıya bildir.
            val hidden = Secrets.takeRedactions()
            // The count comes from Secrets.takeRedactions and is shown only when positive.
            if (hidden > 0)
                out += "\n\n🔒 _$hidden gizli değer sağlayıcıya gitmeden maskelendi._"
            chat.messages.add(StoredMsg("ai", out, model))
            ChatStore.save(chat)

            postType("response") {
                FlowPayload(Ref.ObjectRef<String>().apply { element = out }, model, Ref.ObjectRef<Cloud.Reply>().apply { element = reply }, this)(it); it.addProperty("model", model)
                // Token/bağlam sayacı ve etkin model bilgisi.
                reply?.let { r ->
                    it.addProperty("promptTokens", r.promptTokens)
                    it.addProperty("completionTokens", r.completionTokens)
                    it.addProperty("ctxWindow", UsageTracker.ctxWindow(r.model))
                    it.addProperty("activeModel", r.model)
                    if (RoutingKeys.effectiveRole(r.model).isNotEmpty())
                        it.addProperty("activeRole", RoutingKeys.effectiveRole(r.model))
                }
            }
        } catch (e: Exception) {
            // The try starts after the user message was added, so a failed or cancelled turn
            // removes the last message instead of leaving an unanswered entry.
            chat.messages.removeAt(chat.messages.lastIndex)
            val msg = e.message ?: e.toString()
            // A user stop is reported as cancellation rather than as an error.
            if (Cloud.wasCancelled()) postType("cancelled") { it.addProperty("text", "İptal edildi.") }
            else postType("error") { it.addProperty("text", msg) }
        } finally { turnRunning = false; checkpoints.end() }
    }

    /*
     * Chat panel tied to one project: it previews proposed file contents in a diff, writes them to
     * disk, reads existing IDE errors and undoes edits from checkpoints. Before each write,
     * applyEditToFile stores the file's prior text in the shared checkpoints, and revertLast rolls
     * back one step on a background thread and then refreshes the file system. The companion map keeps
     * one panel per project, and dispose removes it. Two text classifiers decide whether user input is
     * an image request or small talk.
     */

    fun revertLast() {
        bg {
            // Undoes one step, and the result is posted as the info text.
            val r = checkpoints.revert(1)
            ApplicationManager.getApplication().invokeLater {
                // Runs later on the UI thread and refreshes the whole project tree recursively,
                // using the working directory when basePath is null.
                VfsUtil.markDirtyAndRefresh(false, true, true, File(project.basePath ?: "."))
            }
            postType("info") { it.addProperty("text", r) }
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
            panel.postType("error") { it.addProperty("text", e.message ?: e.toString()) }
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
            panel.postType("editApplied") { it.addProperty("path", path) }
        } catch (e: Exception) {
            panel.postType("error") { it.addProperty("text", e.message ?: e.toString()) }
        }
    }

}
