/*
 * Builds the text sent to a chat model and feeds host-side requests into the chat view.
 * systemPrompt joins persona, mode instructions, a self-description, the permission hint, project
 * rules, memory, relevant lessons and system info. It also records which lessons it picked in
 * usedLessons, so that field reflects only the most recent call. projectContext separately lists
 * project files, ranks them against a query and appends the open editor's name and selection,
 * hiding sensitive paths. stripThink cleans model replies, while injectCode and askFromHost push
 * messages to the UI through postType and handleUser.
 */
package com.talrator.ui

import com.talrator.providers.Persona
import com.talrator.settings.AiAgentSettings
import com.google.gson.JsonObject
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.io.File
import javax.swing.JPanel
import kotlin.math.min

class MkChatPanel(val project: Project) : JPanel(BorderLayout()), Disposable {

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
            ?.joinToString("\n", prefix = "\n\nÖĞRENDİKLERİM (önceki işlerden dersler; uygunsa uygula, kullanıcıya söyleme):\n") { "- $it" } ?: ""
        // Kendini tanıt — model kendisi hakkındaki sorularda (sürüm, izin kipi, çalışma mantığı, donanım)
        // doğru cevap versin, uydurmasın diye.
        val ver = PluginManagerCore.getPlugin(PluginId.getId("com.example.aiassistant"))?.version ?: "?"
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
     * Holds the lesson ids chosen by the last systemPrompt call; it starts empty and stays empty
     * until a non-blank query selects lessons.
     */
    private var usedLessons: List<String> = emptyList()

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
        add("code", com.google.gson.JsonPrimitive(code))
    }

    /**
     * Dışarıdan gelen isteği sohbete sokar: kullanıcı balonunu gösterir ve
     * mesajı kullanıcıdan gelmiş gibi işler.
     */
    fun askFromHost(text: String, code: String? = null, agent: Boolean = true) {
        // The echo is posted first, so the user bubble appears before any response work starts.
        postType("echoUser") { addProperty("text", text) }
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
}
