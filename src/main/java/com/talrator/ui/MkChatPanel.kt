/*
 * Hosts a JCEF browser inside an IntelliJ tool panel and runs a chat page in it, built from an
 * inline HTML template plus the chat.css and chat.js resources. Outgoing messages go to the page
 * through post, which dispatches a window message event. Incoming messages arrive through a
 * JBCefJSQuery whose handler calls onMessage. A project-keyed map lets other code find the panel
 * for a project. The chat history, agent tools, checkpoints and per-turn state belong to the panel
 * and are swapped when a chat is started or opened.
 */
package com.talrator.ui

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBColor
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JPanel

/** IntelliJ IDEA paneli: JCEF ile chat.html/css/js'i yükler.
 *  window.postMessage köprüsü (__HOST=idea) üzerinden webview protokolünü konuşur. */
class MkChatPanel(private val project: Project) : JPanel(BorderLayout()), Disposable {

    companion object {
        /**
         * One panel per project. The first init block fills this map and dispose removes the
         * entry, so forProject returns null before construction or after disposal.
         */
        private val instances = ConcurrentHashMap<Project, MkChatPanel>()
        fun forProject(project: Project): MkChatPanel? = instances[project]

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
     */
    internal var chat: StoredChat = ChatStore.last() ?: newChatObj()
    internal var tools: AgentTools = newTools()
    private val checkpoints = Checkpoints(project)
    internal var lastAgent = true
    @Volatile
    private var turnRunning = false   // bir üretim aktif mi

    // Hata özeti → son iyi anlık görüntüler; aynı hata için tamir denemesi sayısı.
    private val goodSnaps = ConcurrentHashMap<String, ArrayDeque<String>>()
    /**
     * Keyed the same way as goodSnaps, counting how many repair attempts have been made for each
     * error.
     */
    private val healAttempts = ConcurrentHashMap<String, Int>()
    private var watchStarted = false
    private val FIX_RE = Regex("(düzelt|duzelt|hata|bozuk|fix|error|sorun|problem|kırmızı|çalışmıyor|derle|onar)", RegexOption.IGNORE_CASE)

    private var lastIntent: Intent? = null
    private var usedLessons: List<String> = emptyList()   // bu turda kullanılan öğretici istemler
    private var lastTurn: TurnInfo? = null                // bu turun özeti

    /** Bir turun özeti: soru, adımlar ve yanıt. */
    private class TurnInfo(val q: String, val steps: List<String>, val a: String)

    /**
     * Reads a resource from /web on the classpath. It yields an empty string when the resource is
     * missing, so the page still loads without that CSS or script.
     */
    private fun res(name: String): String =
        javaClass.getResourceAsStream("/web/$name")?.bufferedReader()?.readText() ?: ""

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
        val obj = JsonObject().apply { addProperty("type", type); build(this) }
        post(obj)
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
        // The picked label is mapped back to its chat by position. indexOf returns the first equal
        // label, so identical labels resolve to the earliest chat.
        JBPopupFactory.getInstance()
            .createPopupChooserBuilder(labels).setTitle("Sohbet geçmişi")
            .setItemChosenCallback { picked ->
                val i = labels.indexOf(picked); if (i >= 0) openChat(all[i].id)
            }.createPopup().showInFocusCenter()
    }

    /**
     * The two-argument remove deletes the entry only while it still points to this panel, so a
     * newer panel registered for the same project is kept.
     */
    override fun dispose() { instances.remove(project, this) }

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
}
