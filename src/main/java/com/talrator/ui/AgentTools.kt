/*
 * Runs the tools an agent model calls by name with a JSON argument object, and always returns
 * text, so a refusal or error reaches the model as output instead of an exception. exec sends
 * names that belong to an MCP server through a per-server approval step; every other name goes to
 * execBuiltin. execBuiltin first blocks writes into archive folders, then resolves paths with
 * expand and applies secret checks, access checks, Policy decisions and modal confirmations before
 * it touches files, processes or web services. Writes inside the project either go straight
 * through onWrite/onCreate while the auto budget lasts or wait in staged for the panel to apply
 * them. Approved roots, approved MCP servers, allowAll and the auto counters live on the instance
 * and last across calls.
 */
package com.talrator.ui

import com.talrator.providers.Cloud
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Ajan araçlarının yürütücüsü. write_file, doğrudan uygulanmayan modda değişikliği staged map'e koyar;
 * panelde onaya sunulur.
 */
class AgentTools(private val project: Project) {
    /**
     * Keyed by path relative to the project root. LinkedHashMap keeps the order in which paths
     * were first staged: a later write to the same path replaces the content but keeps its place.
     * edit_file in staged mode reads from here, so several edits to one file build on each other
     * before the user applies them.
     */
    val staged = LinkedHashMap<String, String>()   // rel path -> pending content
    /**
     * Holds only the first 80 characters of each remembered fact; the full text goes to ChatStore.
     */
    val learned = mutableListOf<String>()          // bu turda öğrenilen tercihler
    /**
     * Gets only files written directly, not staged ones. A linked set lists each file once, in the
     * order it was first edited.
     */
    val edited = linkedSetOf<File>()               // düzenlenen dosyalar
    /**
     * Used for files that already exist in direct mode. If it is null the write is refused with a
     * message; nothing falls back to a plain disk write.
     */
    var onWrite: ((File, String) -> Unit)? = null          // dosyaya yazma
    /**
     * Called before a new file is created, so the hook sees the path while the file does not yet
     * exist on disk.
     */
    var onCreate: ((File) -> Unit)? = null                 // yeni dosyayı checkpoint'e kaydetme
    var onTodo: ((List<String>, List<Int>) -> Unit)? = null // plan paneli için
    /**
     * Gets the step count (1 when the argument is missing); a null hook or a null result turns
     * into the "not available" message.
     */
    var onRevert: ((Int) -> String?)? = null               // değişiklikleri geri al
    /**
     * Gets the optional path argument as-is, which may be null.
     */
    var onProblems: ((String?) -> String?)? = null          // IDE sorun (derleyici/inspeksiyon) listesi
    /**
     * Read by archiveBlock: a file under an archive folder may still be written if it is the file
     * the user has open.
     */
    var activeFile: (() -> File?)? = null                   // kullanıcının o an açık dosyası
    /**
     * Directories the user allowed; a child path passes too, through the prefix test in access.
     * write_file also compares this set's size before and after access to tell whether a dialog
     * was just shown.
     */
    private val approvedRoots = mutableSetOf<String>()     // oturum izinli proje-dışı yollar
    private val mcpApproved = mutableSetOf<String>()       // oturum izinli MCP sunucuları
    /**
     * autoFiles and autoBytes only grow inside this class; once either limit is reached, later
     * direct writes fall back to staging.
     */
    private var autoFiles = 0
    private var autoBytes = 0
    private val terminalRunner = TerminalRunner(project)
    /**
     * Set after the user approves a command that is neither risky nor destructive. From then on,
     * non-risky commands are passed as granted and run as SAFE.
     */
    private var allowAll = false

    /** Göreli yolları çözmek için taban dizini. */
    private val base get() = project.basePath ?: System.getProperty("user.home")

    /** Yolu çöz: ~/ veya ~\ ile başlıyorsa ev dizinine, mutlak ise olduğu gibi, yoksa projeye göre. */
    fun expand(p: String): File {
        // Trimming first stops leading spaces from making an absolute path look relative.
        val t = p.trim()
        val home = System.getProperty("user.home")
        val raw: File = when {
            t == "~" -> File(home)
            // Example: "~/notes/a.txt" becomes File(home, "notes/a.txt"); substring(2) drops
            // either separator form. "~user/x" matches no branch above and resolves against base.
            t.startsWith("~/") || t.startsWith("~\\") -> File(home, t.substring(2))
            File(t).isAbsolute -> File(t)
            else -> File(base, t)
        }
        // Canonical form resolves ".." and symlinks, so the prefix checks against the canonical
        // project root compare like with like. If it throws, absoluteFile keeps any ".." segments.
        val resolved = try { raw.canonicalFile } catch (_: Exception) { raw.absoluteFile }
        return fixPath(resolved)
    }

    /** Yol yoksa aynı dizinde .ts/.tsx/.js/.jsx karşılığını bul. */
    private fun fixPath(f: File): File {
        // Only missing paths are rewritten; an existing file is returned untouched, whatever its
        // extension.
        if (f.exists()) return f
        val n = f.name; val dot = n.lastIndexOf('.')
        // dot <= 0 covers names with no dot and names that start with one, such as ".ts".
        if (dot <= 0) return f
        val ext = n.substring(dot + 1).lowercase()
        if (ext !in setOf("ts", "tsx", "js", "jsx")) return f
        val stem = n.substring(0, dot)
        // Example: Button.js is missing, and Button.tsx and Button.ts both exist, so Button.tsx is
        // returned. If no candidate is a file, the original missing path comes back and the caller
        // reports it as not found.
        for (e in listOf("tsx", "ts", "jsx", "js")) {   // React/JSX için tsx'i önce dene
            val c = File(f.parentFile, "$stem.$e"); if (c.isFile) return c
        }
        return f
    }

    /** Dosya bir arşiv/çöp klasöründeyse engelleyen açıklayıcı mesaj, değilse null.
     *  Kullanıcı o dosyayı açıkça seçtiyse (activeFile) düzenlemeye izin verilir. */
    private fun archiveBlock(f: File): String? {
        // f comes from expand and is already canonical, so it is compared with the canonical root.
        val root = File(base).canonicalPath
        // The separator is appended so that a sibling folder such as "/proj-old" does not count as
        // inside "/proj". Paths outside the project are never blocked here.
        if (!f.path.startsWith(root + File.separator)) return null
        val rel = f.path.removePrefix(root + File.separator)
        if (!Repair.isArchivePath(rel)) return null
        val act = activeFile?.invoke()
        // If canonicalPath throws, the comparison counts as false and the block goes on.
        if (act != null && runCatching { act.canonicalPath == f.canonicalPath }.getOrDefault(false)) return null
        // Suggests the first live counterpart that exists as a real file under the root.
        val live = Repair.liveCandidates(rel).firstOrNull { File(root, it).isFile }
        // The hint names the live file when one exists, otherwise the user's open file, otherwise
        // it is empty.
        val hint = live?.let { ": $it" } ?: act?.let { " (kullanıcının açık dosyası: ${it.name})" }.orEmpty()
        return "YAZMA ENGELLENDİ: $rel bir arşiv/çöp klasöründe (eski kopya). Asıl dosyayı düzenle$hint. Önce onu read_file ile oku."
    }

    /** write_file/edit_file argümanındaki hedef arşiv yolunu engeller (yazmadan önce kapı). */
    private fun guardArchive(name: String, args: JsonObject): String? {
        if (name != "write_file" && name != "edit_file") return null
        // A missing path becomes "", which expand resolves to the base directory itself. That
        // fails the prefix test in archiveBlock, so no block comes back here.
        return archiveBlock(expand(args["path"]?.asString ?: ""))
    }

    /** Mutlak/~ yolu projeye göre göreli yola çevir (Git aracına verilecek). */
    private fun relOf(p: String?): String? {
        // Blank input and paths outside the project give null, and the Git tool then gets no path.
        if (p.isNullOrBlank()) return null; val root = File(base).canonicalPath; val f = expand(p)
        // Example with root "/p": "src/A.kt" gives "src/A.kt", while "/tmp/x" gives null.
        return if (f.path.startsWith(root + File.separator)) f.path.removePrefix(root + File.separator) else null
    }

    /** Sunucu başlatma komutunu Onay politikasından geçir (start_process). Yoksa null = devam. */
    private fun gateCommand(cmd: String): String? {
        if (cmd.isBlank()) return "Boş komut."
        val risky = isRisky(cmd)
        // safeCommand is fixed to false, so a background command never gets the read-only
        // treatment that runCommand can give. granted holds only when allowAll is set and the
        // command is not risky.
        val d = Policy.decide(Policy.Kind.COMMAND, Policy.mode(project), insideProject = true, secret = risky,
            destructive = Policy.isDestructive(cmd), safeCommand = false, granted = allowAll && !risky)
        if (d == Policy.Decision.DENY) return if (risky) "Gizli dosya/klasöre dokunan komut engellendi." else Policy.denyMsg("command")
        // No dialog when allowAll is set and the command is neither risky nor destructive; in
        // every other ASK case the user must confirm.
        if (d == Policy.Decision.ASK && !(allowAll && !risky && !Policy.isDestructive(cmd))) {
            val ok = confirm("Apex — arka plan süreci",
                "Ajan arka planda şu komutu başlatmak istiyor:\n\n$cmd\n\nSen durdurana ya da IDE kapanana kadar çalışır.")
            if (!ok) return "Kullanıcı reddetti."
            // Onaylanan zararsız komuttan sonra oturumun kalanında tekrar sorma.
            if (!risky && !Policy.isDestructive(cmd)) allowAll = true
        }
        return null
    }

    /** GitHub aracı. PR oluşturmadan önce kullanıcı başlık/dalı görüp onaylar. */
    private fun githubTool(args: JsonObject): String {
        // Every action other than pr_create, including the "status" default, goes to GitHub.read
        // with the optional number.
        val action = args["action"]?.asString ?: "status"
        if (action != "pr_create") return GitHub.read(base, action, args["number"]?.asString)
        val title = args["title"]?.asString ?: ""; val body = args["body"]?.asString ?: ""
        val baseBranch = args["base"]?.asString
        // Only the dialog shows the body cut to 400 characters; createPr still gets the full body.
        val msg = "Ajan GitHub'da pull request açmak istiyor:\n\nBaşlık: $title\nHedef dal: ${baseBranch ?: "(varsayılan)"}\n\n${body.take(400)}"
        if (!confirm("Apex — GitHub PR", msg)) return "Kullanıcı PR açmayı reddetti."
        return GitHub.createPr(base, title, body, baseBranch)
    }

    /** Hassas dosya/klasör mü? (.env, anahtar, sertifika, .ssh vb.) */
    private fun isSecret(f: File): Boolean = Secrets.isSensitivePath(f.path, project.basePath)

    /** Evet/Hayır onayı; EDT üzerinde modal sorar. */
    private fun confirm(title: String, msg: String): Boolean {
        // invokeAndWait blocks the calling thread until the dialog closes, and the AtomicBoolean
        // carries the answer out of the closure.
        val ok = AtomicBoolean(false)
        ApplicationManager.getApplication().invokeAndWait {
            // Only an explicit YES counts; any other dialog result gives false.
            ok.set(Messages.showYesNoDialog(project, msg, title, "Evet, izin ver", "Hayır", Messages.getQuestionIcon()) == Messages.YES)
        }
        return ok.get()
    }

    /** Erişim politikası: proje-içi serbest; hassas dosyalar her zaman reddedilir; proje DIŞI yollar
     *  kullanıcı onayına bağlıdır (oturum boyunca aynı klasör bir kez onaylanınca).
     *  Null döndürürse erişim serbest; metin dönerse o metinle erişim reddedilir (ajan araç çıktısına yazar). */
    private fun access(f: File): String? {
        // The secret check comes before the project check, so sensitive files inside the project
        // are refused too.
        if (isSecret(f)) return "Güvenlik: gizli dosya/klasör (.env, anahtar, sertifika, .ssh…) — erişim reddedildi. Ek dosyaları .apexignore ile gizleyebilirsin."
        val root = File(base).canonicalPath
        // The project root itself and anything under it pass without asking.
        if (f.path == root || f.path.startsWith(root + File.separator)) return null   // proje-içi: serbest
        // Approval covers the folder, not the file. For /tmp/a/b.txt, /tmp/a is stored, so
        // /tmp/a/c/d.txt passes later while /tmp/other is asked about again.
        val dir = (if (f.isDirectory) f else (f.parentFile ?: f)).path
        if (approvedRoots.any { dir == it || dir.startsWith(it + File.separator) }) return null
        val ok = confirm("Apex — Proje dışı erişim", "Ajan proje dışındaki şu yola erişmek istiyor:\n\n$dir\n\nİzin verilsin mi? (Bu oturum boyunca geçerli)")
        if (ok) { approvedRoots.add(dir); return null }
        return "Kullanıcı proje dışı erişimi reddetti."
    }

    /** Auto modunun onaysız yazabileceği dosya/bayt sınırı; aşınca değişiklik onaya bırakılır. */
    private fun autoBudget(bytes: Int): Boolean {
        // The counters grow only when both limits hold, so a refused request uses no budget.
        // edit_file passes 0 bytes, so for edits only the file count matters.
        if (autoFiles + 1 > Policy.AUTO_MAX_FILES || autoBytes + bytes > Policy.AUTO_MAX_BYTES) return false
        autoFiles += 1; autoBytes += bytes; return true
    }

    /** Bir aracı yürüt; hata olursa metin döndür (modele göster). MCP araçlarının politikası burada,
     *  yazma/komut yollarınınki execBuiltin içinde uygulanır. */
    fun exec(name: String, args: JsonObject): String { return try {
        // A name needs both the prefix and hub ownership; an mcp__ name the hub does not own falls
        // through to execBuiltin and comes back as an unknown tool.
        if (name.startsWith("mcp__") && McpHub.owns(name)) {
            val srv = McpHub.serverOf(name).orEmpty()
            val d = Policy.decide(Policy.Kind.MCP, Policy.mode(project), true, false,
                granted = srv in mcpApproved)
            if (d == Policy.Decision.DENY) return Policy.denyMsg("mcp")
            // Asks only for servers not yet approved; a refusal returns before the server is
            // recorded.
            if (d == Policy.Decision.ASK && srv !in mcpApproved) {
                val ok = confirm("Apex — MCP aracı", "Ajan '$srv' MCP sunucusundaki '$name' aracını çalıştırmak istiyor.\n\nBu oturumda bu sunucu için izin verilsin mi?")
                if (!ok) return "Kullanıcı MCP aracını reddetti."
            }
            // Reached after ALLOW or a confirmed ASK, so later calls to the same server pass
            // granted=true and skip the dialog.
            mcpApproved.add(srv)
            McpHub.call(name, args)
        } else execBuiltin(name, args)
    } catch (e: Exception) { "Araç hatası: ${e.message}" } }

    /**
     * Each `return` inside a branch leaves the whole function with that text; its own try/catch
     * turns exceptions into text too.
     */
    private fun execBuiltin(name: String, args: JsonObject): String { return try {
        // Runs before dispatch, so both write tools are blocked before any policy check, dialog or
        // disk access.
        guardArchive(name, args)?.let { return it }   // arşiv dosyasına yazma engeli
        when (name) {
            "list_dir" -> {
                // With no path argument, "." resolves to the project base.
                val f = expand(args["path"]?.asString ?: ".")
                access(f)?.let { return it }
                // The listing puts directories first, then sorts by lowercase name, keeps the
                // first 200 entries and adds "/" to directory names; a null listFiles gives
                // "(boş)".
                if (!f.isDirectory) return "Klasör bulunamadı: ${f.path}"
                (f.listFiles()?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
                    ?.take(200)?.joinToString("\n") { if (it.isDirectory) "${it.name}/" else it.name })
                    ?: "(boş)"
            }
            "project_map" -> ProjectIntel.projectMap(File(base))
            "find_references" -> ProjectIntel.findReferences(File(base), args["symbol"]?.asString ?: "")
            "read_file" -> {
                val f = expand(args["path"]?.asString ?: "")
                access(f)?.let { return it }
                if (!f.isFile) return "Dosya bulunamadı: ${f.path}"
                // Two limits apply: files longer than 2,000,000 bytes are refused, and text over
                // 12,000 characters is cut and marked as shortened.
                if (f.length() > 2_000_000) return "Dosya çok büyük."
                val t = f.readText()
                if (t.length > 12000) t.take(12000) + "\n…(kısaltıldı)" else t
            }
            "todo" -> {
                // Items are trimmed, blank ones dropped and at most 20 kept; a missing array gives
                // an empty plan.
                val items = args["items"]?.asJsonArray?.map { it.asString.trim() }?.filter { it.isNotEmpty() }?.take(20) ?: emptyList()
                if (items.isEmpty()) return "(boş plan)"
                // Entries that are not integers and indices outside the items are dropped. Example
                // with 3 items and done [0, 5, "x"]: only [0] remains.
                val done = args["done"]?.asJsonArray?.mapNotNull { runCatching { it.asInt }.getOrNull() }?.filter { it in items.indices } ?: emptyList()
                onTodo?.invoke(items, done)
                // The next item is the first index not marked done; with 3 items and done [0] the
                // reply says 1/3, with the second item next.
                val next = items.filterIndexed { i, _ -> i !in done }.firstOrNull()
                "Plan güncellendi (${done.size}/${items.size} bitti${next?.let { ", sıradaki: $it" } ?: ""})"
            }
            "problems" -> onProblems?.invoke(args["path"]?.asString) ?: return "Sorunlar listesi şu an kullanılamıyor."
            "revert_changes" -> onRevert?.invoke(args["steps"]?.asInt ?: 1) ?: return "Geri alma şu an kullanılamıyor."
            "github" -> githubTool(args)
            "file_outline" -> {
                val f = expand(args["path"]?.asString ?: "")
                access(f)?.let { return it }
                if (!f.isFile) "Dosya bulunamadı: ${f.path}" else ProjectIntel.fileOutline(f)
            }
            "project_scripts" -> ProjectScripts.detect(base)
            "start_process" -> { val c = args["command"]?.asString ?: ""; gateCommand(c) ?: BgProcs.start(base, c) }
            "process_output" -> BgProcs.output(args["id"]?.asString ?: "")
            "stop_process" -> BgProcs.stop(args["id"]?.asString ?: "")
            "mcp_status" -> { McpHub.ensureLoaded(base); McpHub.info }
            "find_symbol" -> ProjectIntel.findSymbol(File(base), args["query"]?.asString ?: "")
            "code_search" -> ProjectIntel.codeSearch(File(base), args["query"]?.asString ?: "", args["glob"]?.asString, args["regex"]?.asBoolean ?: false, args["caseSensitive"]?.asBoolean ?: false)
            "search_web" -> Cloud.getText("/search?q=" + URLEncoder.encode(Secrets.redact(args["query"]?.asString ?: "").first, "UTF-8")).take(6000)
            "fetch_url" -> Cloud.getText("/fetch?url=" + URLEncoder.encode(Secrets.redact(args["url"]?.asString ?: "").first, "UTF-8")).take(6000)
            "write_file" -> {
                // Writes outside the project go to disk once allowed, with no staging, budget or
                // undo; writes inside follow the project policy.
                val f = expand(args["path"]?.asString ?: "")
                val root = File(base).canonicalPath
                if (!f.path.startsWith(root + File.separator)) {
                    // Proje DIŞI yazma: yazma politikası reddetmiyorsa access() klasörü sorar; klasör
                    // önceden onaylıysa yazma ayrıca sorulur. Onaylanırsa doğrudan yazılır; geri alma
                    // kaydı tutulmaz.
                    if (Policy.decide(Policy.Kind.WRITE, Policy.mode(project), false, false) == Policy.Decision.DENY)
                        return Policy.denyMsg("write")
                    // If access shows the folder dialog and the user approves, the set grows, so
                    // the second dialog is skipped. If the folder was approved earlier the size
                    // stays the same, and the write itself is confirmed.
                    val asked = approvedRoots.size
                    access(f)?.let { return it }
                    if (approvedRoots.size == asked && !confirm("Apex — Proje dışı yazma", "Ajan proje dışındaki şu dosyayı yazmak istiyor (geri alınamaz):\n\n${f.path}\n\nİzin verilsin mi?"))
                        return "Kullanıcı proje dışı yazmayı reddetti."
                    // Creates missing parent folders before writing; onCreate is not called and
                    // edited is not updated on this path.
                    f.parentFile?.mkdirs()
                    val newText = args["content"]?.asString ?: ""
                    f.writeText(newText)
                    "Dosya yazıldı: ${f.path}"
                } else {
                    // Sensitive files inside the project are refused before any policy check.
                    if (isSecret(f)) return "Güvenlik: bu dosya yazılamaz."
                    val newText = args["content"]?.asString ?: ""
                    val rel = f.path.removePrefix(root + File.separator)
                    val mode = Policy.mode(project)
                    if (Policy.decide(Policy.Kind.WRITE, mode, true, false) == Policy.Decision.DENY)
                        return Policy.denyMsg("write")
                    // autoBudget runs only when the mode applies directly (&& short-circuits), so
                    // staging never uses budget. The budget counts String.length, that is
                    // characters, passed as bytes.
                    if (Policy.appliesDirectly(mode) && autoBudget(newText.length)) {
                        // Existing files go through onWrite; new ones call onCreate, are written
                        // to disk and then refreshed in the virtual file system so the IDE sees
                        // them.
                        if (f.isFile) { onWrite?.invoke(f, newText) ?: return "Yazma arayüzü hazır değil."; edited.add(f); "Yazıldı (Auto): $rel. Geri almak için /geri." }
                        else { onCreate?.invoke(f); f.parentFile?.mkdirs(); f.writeText(newText); LocalFileSystem.getInstance().refreshAndFindFileByIoFile(f); edited.add(f); "Yeni dosya yazıldı (Auto): $rel" }
                    } else {
                        // Onay modu (veya Auto bütçesi aşıldı): panele onaya bırak.
                        staged[rel] = newText
                        "Değişiklik panelde onay için hazırlandı (${f.name}). Kullanıcı uygulayınca yazılır."
                    }
                }
            }
            "edit_file" -> {
                val f = expand(args["path"]?.asString ?: "")
                val root = File(base).canonicalPath
                // The secret check runs first, so a sensitive file is refused whether it is inside
                // the project or outside.
                if (isSecret(f)) return "Güvenlik: bu dosya düzenlenemez."
                if (!f.path.startsWith(root + File.separator)) return "edit_file yalnızca proje içindeki dosyalarda çalışır; proje dışı için write_file kullan."
                if (!f.isFile) return "Dosya bulunamadı: ${f.path} (yeni dosya için write_file kullan)"
                val rel = f.path.removePrefix(root + File.separator)
                val mode = Policy.mode(project)
                // Bütçe yalnız doğrudan uygulanan modda sayılır.
                val direct = Policy.appliesDirectly(mode) && autoBudget(0)
                // Staged edits build on any pending draft for the same path, so successive edits
                // compose; direct edits read the file on disk.
                val cur = if (direct) f.readText() else (staged[rel] ?: f.readText())
                val r = Patch.apply(cur, args["search"]?.asString ?: "", args["replace"]?.asString ?: "")
                // The deny check runs after the patch is computed; nothing has been written or
                // staged at that point.
                if (Policy.decide(Policy.Kind.EDIT, mode, true, false) == Policy.Decision.DENY)
                    return Policy.denyMsg("edit")
                if (!r.ok) return "Düzenleme yapılamadı: ${r.error}"
                if (direct) {
                    onWrite?.invoke(f, r.content) ?: return "Yazma arayüzü hazır değil."
                    edited.add(f)
                    "Düzenlendi: ${f.name} (${r.mode} eşleşme). Geri almak için /geri."
                } else {
                    // Only the draft changes here; the file on disk stays as it is until the user
                    // applies it.
                    staged[rel] = r.content
                    "Taslak güncellendi (${r.mode} eşleşme): $rel — kullanıcı Uygula'ya basınca yazılır (dosya henüz değişmedi)."
                }
            }
            "remember" -> {
                val fact = args["fact"]?.asString ?: ""
                // ChatStore gets the full fact; learned gets an 80-character copy.
                ChatStore.remember(fact); learned.add(fact.take(80)); "Hafızaya kaydedildi."
            }
            "run_command" -> runCommand(args["command"]?.asString ?: "")
            "stop_terminal" -> {
                // Both stop calls return counts, and zero counts change the wording of the reply.
                val proc = terminalRunner.stopRunning()
                val bg = BgProcs.stopAll()
                "Durduruldu: ${if (proc > 0) "$proc terminal komutu" else "çalışan Apex komutu yok"}" +
                    (if (bg > 0) ", $bg arka plan süreci" else "") +
                    ". Kullanıcının kendi açtığı IDE terminaline dokunulmadı."
            }
            "git" -> Git.tool(base, args["action"]?.asString ?: "status", relOf(args["path"]?.asString), args["rev"]?.asString)
            else -> "Bilinmeyen araç: $name"
        }
    } catch (e: Exception) { "Araç hatası: ${e.message}" } }

    /** Komut gizli dosya/klasöre dokunuyor mu? (.env cat, ~/.ssh kopyalama vb.) */
    private fun isRisky(c: String): Boolean = Secrets.commandTouchesSecret(c, project.basePath)

    /**
     * Mirrors gateCommand's policy call but passes the runner's own safe-command check. It picks a
     * category for TerminalRunner instead of showing a dialog here.
     */
    private fun runCommand(cmd: String): String {
        if (cmd.isBlank()) return "Boş komut."
        val risky = isRisky(cmd)
        val d = Policy.decide(Policy.Kind.COMMAND, Policy.mode(project), insideProject = true, secret = risky,
            destructive = Policy.isDestructive(cmd), safeCommand = terminalRunner.isSafe(cmd), granted = allowAll && !risky)
        if (d == Policy.Decision.DENY) return if (risky) "Gizli dosya/klasöre dokunan komut engellendi." else Policy.denyMsg("command")
        // Risky commands are always SENSITIVE; an ASK decision lets the runner classify the
        // command; an allow decision runs it as SAFE.
        val category = if (risky) TerminalRunner.CommandCategory.SENSITIVE
            else if (d == Policy.Decision.ASK) terminalRunner.classify(cmd)
            else TerminalRunner.CommandCategory.SAFE
        // allowAll raises any non-risky command to SAFE, whatever category was picked above.
        val effective = if (allowAll && !risky) TerminalRunner.CommandCategory.SAFE else category
        val result = terminalRunner.run(cmd, base, effective)
        // A cancelled run returns here, before allowAll can be set.
        if (result.status == TerminalRunner.CommandStatus.CANCELLED) {
            return "Kullanıcı komutu reddetti ya da iptal etti."
        }
        // allowAll is set after any ASK run that was not cancelled and is neither destructive nor
        // risky, even if the command itself failed.
        if (d == Policy.Decision.ASK && result.status != TerminalRunner.CommandStatus.CANCELLED &&
            !Policy.isDestructive(cmd) && !risky) {
            allowAll = true
        }
        return terminalRunner.formatResult(result)
    }

    companion object {
        /**
         * Holds the function-tool definitions the model is offered. Each name here must match a
         * branch in execBuiltin; MCP tools are not listed and reach exec through their own names.
         */
        private val TOOLS_JSON = """
[
 {"type":"function","function":{"name":"list_dir","description":"Bir klasörün içeriğini listeler. Yol: mutlak, ~ ile başlayan veya proje köküne göreli.","parameters":{"type":"object","properties":{"path":{"type":"string"}},"required":["path"]}}},
 {"type":"function","function":{"name":"project_map","description":"TÜM projeyi tek seferde tarar: diller, bağımlılıklar, controller/service/repository katmanları, HTTP uç noktaları, entity'ler, migration klasörleri. Büyük/backend projede ilk iş bunu çağır.","parameters":{"type":"object","properties":{}}}},
 {"type":"function","function":{"name":"code_search","description":"Proje genelinde metin/regex arar (node_modules, build vb. hariç). glob örn: *.java","parameters":{"type":"object","properties":{"query":{"type":"string"},"glob":{"type":"string"},"regex":{"type":"boolean"},"caseSensitive":{"type":"boolean"}},"required":["query"]}}},
 {"type":"function","function":{"name":"find_symbol","description":"Projede sınıf/metot/fonksiyon tanımını ada göre bulur.","parameters":{"type":"object","properties":{"query":{"type":"string"}},"required":["query"]}}},
 {"type":"function","function":{"name":"file_outline","description":"Bir dosyanın sınıf ve metotlarını satır numaralarıyla çıkarır. Büyük dosyayı okumadan önce bunu çağır.","parameters":{"type":"object","properties":{"path":{"type":"string"}},"required":["path"]}}},
 {"type":"function","function":{"name":"find_references","description":"Bir sembolün projedeki tüm kullanımlarını bulur.","parameters":{"type":"object","properties":{"symbol":{"type":"string"}},"required":["symbol"]}}},
 {"type":"function","function":{"name":"read_file","description":"Bir metin dosyasının içeriğini okur (en fazla ~12000 karakter).","parameters":{"type":"object","properties":{"path":{"type":"string"}},"required":["path"]}}},
 {"type":"function","function":{"name":"write_file","description":"Dosya oluşturur/değiştirir. content = dosyanın TAM yeni içeriği. Kullanıcı panelden onaylayınca yazılır.","parameters":{"type":"object","properties":{"path":{"type":"string"},"content":{"type":"string"}},"required":["path","content"]}}},
 {"type":"function","function":{"name":"run_command","description":"Kullanıcının bilgisayarında terminal komutu çalıştırır (salt-okunur olmayanlar için kullanıcı onaylar).","parameters":{"type":"object","properties":{"command":{"type":"string"}},"required":["command"]}}},
 {"type":"function","function":{"name":"search_web","description":"GitHub, Hacker News, StackOverflow ve Reddit'te arar (İngilizce sorgu daha iyi).","parameters":{"type":"object","properties":{"query":{"type":"string"}},"required":["query"]}}},
 {"type":"function","function":{"name":"fetch_url","description":"Bir web sayfasını/README'yi/dokümanı okuyup metne çevirir.","parameters":{"type":"object","properties":{"url":{"type":"string"}},"required":["url"]}}},
 {"type":"function","function":{"name":"edit_file","description":"Mevcut bir dosyada KÜÇÜK ve HASSAS değişiklik yapar. search = dosyada birebir geçen mevcut kod (benzersiz olacak kadar bağlam ekle), replace = yeni hali. Tüm dosyayı ezmez, anında uygulanır ve geri alınabilir. Yeni dosya için write_file kullan.","parameters":{"type":"object","properties":{"path":{"type":"string"},"search":{"type":"string"},"replace":{"type":"string"}},"required":["path","search","replace"]}}},
 {"type":"function","function":{"name":"todo","description":"Çok adımlı işlerde planı panelde görünür bir kontrol listesi olarak tutar. İşe başlamadan önce maddeleri yaz, her adımı bitirdikçe done dizisini güncelle. Tek satırlık sorularda kullanma.","parameters":{"type":"object","properties":{"items":{"type":"array","items":{"type":"string"},"description":"yapılacaklar, sırayla"},"done":{"type":"array","items":{"type":"number"},"description":"tamamlanan maddelerin 0 tabanlı sıra numaraları"}},"required":["items"]}}},
 {"type":"function","function":{"name":"revert_changes","description":"Son konuşma turlarında yapılan dosya değişikliklerini geri alır. steps=1 son turu, 2 son iki turu geri alır; 0 = tüm geçmiş. O turda yeni oluşturulan dosyalar silinir, değiştirilenler eski haline döner. Kullanıcı 'geri al', 'bozdun', 'eski haline getir' derse kullan.","parameters":{"type":"object","properties":{"steps":{"type":"number","description":"kaç tur geri alınacak (varsayılan 1, 0 = hepsi)"}}}}},
 {"type":"function","function":{"name":"problems","description":"IDE'nin Sorunlar (hata/uyarı) listesini okur: derleyici ve inspeksiyon hataları, dosya + satır + mesajla. path verilmezse editörde açık dosyalara bakar. 'Hata var', 'kırmızı çizgi', 'derlenmiyor' denince ÖNCE bunu çağır.","parameters":{"type":"object","properties":{"path":{"type":"string"}}}}},
 {"type":"function","function":{"name":"git","description":"Kaynak kontrolü (SALT OKUNUR). action: status | diff (HEAD'e göre bu dosyada ne değişti) | log (dosya geçmişi) | history (son commitlerin farkı) | show (rev:path eski içerik). Kod bozulduysa ÖNCE bunlara bak: bozulan parçayı eski çalışan haline getir.","parameters":{"type":"object","properties":{"action":{"type":"string","enum":["status","diff","log","history","show"]},"path":{"type":"string"},"rev":{"type":"string"}},"required":["action"]}}},
 {"type":"function","function":{"name":"github","description":"GitHub (gh CLI). action: status | repo | pr_list | pr_view | pr_checks | issue_list | issue_view | run_list | run_failed (number gerekir) | pr_create (title, body, base; kullanıcıdan onay alır). Commit/push için run_command ile git kullan.","parameters":{"type":"object","properties":{"action":{"type":"string"},"number":{"type":"string"},"title":{"type":"string"},"body":{"type":"string"},"base":{"type":"string"}},"required":["action"]}}},
 {"type":"function","function":{"name":"project_scripts","description":"Projenin nasıl başlatılıp derlendiğini/test edildiğini çıkarır (npm script'leri, gradlew, mvn, make, python, cargo, go, flutter, docker). 'Çalıştır', 'başlat', 'derle', 'test et' denince ÖNCE bunu çağır, sonra uygun komutu çalıştır.","parameters":{"type":"object","properties":{}}}},
 {"type":"function","function":{"name":"start_process","description":"Bitmeyen komutu ARKA PLANDA başlatır (dev sunucusu, watch, emulator: npm start, ./gradlew bootRun, react-native start). İlk çıktıyı döner; sonra process_output ile bak, işin bitince stop_process ile durdur. Biten komutlar için run_command kullan.","parameters":{"type":"object","properties":{"command":{"type":"string"}},"required":["command"]}}},
 {"type":"function","function":{"name":"process_output","description":"start_process ile başlatılan sürecin güncel çıktısını ve durumunu okur.","parameters":{"type":"object","properties":{"id":{"type":"string"}},"required":["id"]}}},
 {"type":"function","function":{"name":"stop_process","description":"start_process ile başlatılan süreci durdurur.","parameters":{"type":"object","properties":{"id":{"type":"string"}},"required":["id"]}}},
 {"type":"function","function":{"name":"stop_terminal","description":"ÇALIŞAN terminal işlemini ve Apex'in başlattığı tüm arka plan süreçlerini SONLANDIRIR. Kullanıcı 'terminaldeki işlemi durdur/sonlandır/kapat' derse bunu çağır; kullanıcıya Ctrl+C bastırma.","parameters":{"type":"object","properties":{}}}},
 {"type":"function","function":{"name":"mcp_status","description":"Bağlı MCP sunucularını ve araçlarını listeler; bağlantı hatası varsa gösterir.","parameters":{"type":"object","properties":{}}}},
 {"type":"function","function":{"name":"remember","description":"Kullanıcının AÇIKÇA söylediği kalıcı bir tercih/kuralı hafızaya kaydeder.","parameters":{"type":"object","properties":{"fact":{"type":"string"}},"required":["fact"]}}}
]
"""
        /** Sabit JSON'dan yüklenen araç tanımları. */
        val tools: JsonArray = JsonParser.parseString(TOOLS_JSON).asJsonArray
    }
}
