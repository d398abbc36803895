/*
 * Runs one chat turn of an IDE panel. It resolves slash commands and learning hooks, settles agent
 * mode and the intent, and may short-cut to image generation or a ready repair. Otherwise it
 * builds an enriched prompt from web search, selected code, attachments, project context and
 * trimmed history, then loops over model calls, running requested tools and feeding their results
 * back until a plain answer arrives. On task turns that answer can trigger up to three IDE
 * syntax-check correction rounds. The turn is bracketed by turnRunning and checkpoints.begin/end,
 * and it needs chat and checkpoints assigned before handleUser runs.
 */
package com.talrator.ui

import com.talrator.providers.Cloud
import com.talrator.settings.AiAgentSettings
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.io.File
import java.net.URLEncoder
import javax.swing.JPanel

/**
 * Sohbet paneli. Mesajları Apex Bulut'a gönderir,
 * cevabı mesajlar listesine ekler.
 */
class MkChatPanel(private val project: Project) : JPanel(), Disposable {
    companion object

    private lateinit var chat: StoredChat
    private lateinit var checkpoints: Checkpoints
    /**
     * Replaced with a fresh instance at the start of every turn, so its edited files and learned
     * notes always describe the current turn only.
     */
    private lateinit var tools: AgentTools

    // Son turun özeti; kullanıcı düzeltmesinden öğrenmek için.
    private class TurnInfo(val q: String, val steps: List<String>, val a: String)

    private var lastAgent = false
    /**
     * Volatile so a thread other than the one running the turn sees the flag; it is set just
     * before the try and cleared in finally, even on early return.
     */
    @Volatile private var turnRunning = false
    /**
     * Fed back into classify so the next message's intent can depend on the previous one.
     */
    private var lastIntent: Intent? = null
    /**
     * Saved only after a turn completes; while non-null, the next message is checked against the
     * correction pattern before anything is sent.
     */
    private var lastTurn: TurnInfo? = null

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
            postType("progress") { addProperty("text", "Otonom: anlık işlem algılandı, ajan devrede…") }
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
                postType("progress") { addProperty("text", "MCP araçları yükleniyor…") }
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
            postType("progress") { addProperty("text", "Web'de aranıyor…") }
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
                postType("progress") { addProperty("text", "Hassas dosya atlandı: ${o.get("name")?.asString}") }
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
                        addProperty("text", hx); addProperty("model", "Apex Onarım")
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
                postType("token") { addProperty("text", d) }; streamed = true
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
                    postType("progress") { addProperty("text", "yoğun, tekrar…") }; Thread.sleep(1500)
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
                            postType("progress") { addProperty("text", "otomatik doğrulama: hatalar düzeltiliyor…") }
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
                    postType("progress") { addProperty("text", what) }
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
                addProperty("text", out); addProperty("model", model)
                // Token/bağlam sayacı ve etkin model bilgisi.
                reply?.let { r ->
                    addProperty("promptTokens", r.promptTokens)
                    addProperty("completionTokens", r.completionTokens)
                    addProperty("ctxWindow", UsageTracker.ctxWindow(r.model))
                    addProperty("activeModel", r.model)
                    if (RoutingKeys.effectiveRole(r.model).isNotEmpty())
                        addProperty("activeRole", RoutingKeys.effectiveRole(r.model))
                }
            }
        } catch (e: Exception) {
            // The try starts after the user message was added, so a failed or cancelled turn
            // removes the last message instead of leaving an unanswered entry.
            chat.messages.removeAt(chat.messages.lastIndex)
            val msg = e.message ?: e.toString()
            // A user stop is reported as cancellation rather than as an error.
            if (Cloud.wasCancelled()) postType("cancelled") { addProperty("text", "İptal edildi.") }
            else postType("error") { addProperty("message", msg) }
        } finally { turnRunning = false; checkpoints.end() }
    }

}
