/*
 * Maps, searches and outlines a source tree using only the file system and regexes. walk collects
 * candidate files under a root. projectMap, codeSearch and findSymbol each start from that list
 * and read each file through readSafe. scanEndpoints and outline parse one file's text line by
 * line: the first feeds projectMap, the second feeds fileOutline and findSymbol, and
 * findReferences is a preset codeSearch. No mutable state outlives a call, so the public functions
 * can be called in any order.
 */
package com.talrator.ui

import java.io.File
import java.util.Locale

/**
 * ProjectIntel — projeyi mikro düzeyde anlayan düz zekâ. AST yok; elimizde yerel dosya
 * sistemi + regex var, gerisini deterministik buluşsal yöntemle çözüyoruz. Üç ürün üretir:
 *
 *  1. projectMap  — modüller, katmanlar, uç noktalar, entity'ler, yapılandırmalar.
 *  2. codeSearch  — proje genelinde regex/literal arama; glob ile süz; eşleşen her
 *                   satırı dosya:satır ile döndür.
 *  3. outline     — tek dosyanın yapısı (sınıf/arayüz/enum + metotlar, satır no ile).
 *
 * Bu sınıf dosya sistemine SALT OKUNURdur; hiçbir şeyi değiştirmez. Büyük repoları
 * korumak için sayı ve bayt tavanları var.
 */
object ProjectIntel {

    /**
     * Directory names pruned at any depth by exact match; a plain file with one of these names is
     * still collected.
     */
    private val SKIP = setOf(
        "node_modules", ".git", "out", "dist", "build", ".next", "target", ".gradle",
        ".idea", "__pycache__", "venv", ".venv", ".vscode", "vendor", "bin", "obj",
        "coverage", ".mvn"
    )
    /**
     * Matched against the whole file name, case-insensitively, so "Main.KT" counts; only matching
     * files are parsed for layers, endpoints, entities and symbols.
     */
    private val CODE = Regex(
        ".*\\.(java|kt|kts|scala|groovy|ts|tsx|js|jsx|mjs|py|go|rs|cs|php|rb)$",
        RegexOption.IGNORE_CASE
    )
    /**
     * Compared with the exact, case-sensitive file name, so "Pom.xml" is not listed.
     */
    private val BUILD = setOf(
        "pom.xml", "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts",
        "package.json", "requirements.txt", "pyproject.toml", "go.mod", "Cargo.toml",
        "composer.json", "Gemfile", "Dockerfile", "docker-compose.yml", "docker-compose.yaml",
        "application.properties", "application.yml", "application.yaml", ".env.example",
        "schema.prisma"
    )
    /**
     * Caps the number of files walk returns; files longer than MAX_BYTES are later read as null by
     * readSafe.
     */
    private const val MAX_FILES = 20000
    private const val MAX_BYTES = 400_000L

    // ─── Yürüme ─────────────────────────────────────────────────────────────
    fun walk(root: File): List<File> {
        val out = mutableListOf<File>()
        fun rec(d: File, depth: Int) {
            // The root is depth 0, so files inside a directory 14 levels down are still collected
            // and anything deeper is dropped.
            if (out.size >= MAX_FILES || depth > 14) return
            // listFiles gives null for unreadable directories, which are skipped silently; its
            // order is unspecified, so which files survive the cap can vary.
            val kids = d.listFiles() ?: return
            for (k in kids) {
                // Rechecked inside the loop because a recursive call may have filled the list.
                if (out.size >= MAX_FILES) return
                // Hidden files and directories are skipped, except .env.example.
                if (k.name.startsWith(".") && k.name != ".env.example") continue
                if (k.isDirectory) { if (k.name !in SKIP) rec(k, depth + 1) }
                else if (k.isFile) out.add(k)
            }
        }
        rec(root, 0)
        return out
    }

    /**
     * Forward slashes on every platform, because the layer, migration and glob regexes match on
     * '/'.
     */
    private fun rel(root: File, f: File) = f.relativeTo(root).path.replace(File.separatorChar, '/')
    /**
     * Null means too large or unreadable, and every caller skips such files.
     */
    private fun readSafe(f: File): String? = try {
        if (f.length() > MAX_BYTES) null else f.readText()
    } catch (e: Exception) { null }

    // ─── Uç nokta taraması ──────────────────────────────────────────────────
    class Endpoint(val method: String, val route: String, val file: String, val line: Int)

    private val reSpring = Regex("@(Get|Post|Put|Delete|Patch)Mapping\\s*(?:\\(\\s*(?:value\\s*=\\s*|path\\s*=\\s*)?\\{?\\s*\"([^\"]*)\")?")
    private val reSpringBase = Regex("@RequestMapping\\s*\\(\\s*(?:value\\s*=\\s*|path\\s*=\\s*)?\\{?\\s*\"([^\"]*)\"")
    private val reJaxMethod = Regex("@(GET|POST|PUT|DELETE|PATCH)\\b")
    private val reJaxPath = Regex("@Path\\s*\\(\\s*\"([^\"]*)\"")
    /**
     * Only calls on these receiver names count; the path must be a quoted literal.
     */
    private val reExpress = Regex("\\b(?:app|router|server|fastify|api)\\.(get|post|put|delete|patch)\\s*\\(\\s*['\"`]([^'\"`]+)['\"`]")
    private val rePy = Regex("@(?:\\w+\\.)?(get|post|put|delete|patch)\\s*\\(\\s*['\"]([^'\"]+)['\"]")
    private val reFlask = Regex("@(?:\\w+\\.)?route\\s*\\(\\s*['\"]([^'\"]+)['\"]")
    private val reGin = Regex("\\b(?:r|router|e|g|group|engine)\\.(GET|POST|PUT|DELETE|PATCH)\\s*\\(\\s*\"([^\"]+)\"")
    private val reGoHttp = Regex("HandleFunc\\s*\\(\\s*\"([^\"]+)\"")
    /**
     * A bracketed route is optional, so [HttpGet] alone also matches with an empty path.
     */
    private val reAsp = Regex("\\[Http(Get|Post|Put|Delete|Patch)(?:\\(\\s*\"([^\"]*)\"\\s*\\))?\\]")

    /**
     * Trims slashes and rebuilds with single separators, e.g. join("api/", "/users") gives
     * "/api/users", join("", "x") gives "/x", and join("", "") gives "/".
     */
    private fun join(a: String, b: String): String {
        val x = if (a.trim('/').isEmpty()) "" else "/" + a.trim('/')
        val y = if (b.isEmpty()) "" else "/" + b.trim('/')
        val r = x + y
        return if (r.isEmpty()) "/" else r
    }

    fun scanEndpoints(text: String, rel: String): List<Endpoint> {
        val out = mutableListOf<Endpoint>()
        val lines = text.split("\n")
        // Spring sınıf-seviyesi taban adresi (yakınlaştırma; basit sezgi)
        var base = ""
        for (i in lines.indices) {
            val l = lines[i]
            // Very long lines, such as minified code, are skipped.
            if (l.length > 400) continue
            val next = lines.getOrElse(i + 1) { "" }
            // sınıf üstü RequestMapping ("public class" ya da annotation'lar yakınında)
            reSpringBase.find(l)?.let {
                // Window of up to three lines above and below the mapping, clamped at both ends of
                // the file.
                val ctx = lines.subList(maxOf(0, i - 3), minOf(lines.size, i + 4)).joinToString("\n")
                if (next.contains(Regex("\\b(class|interface)\\b")) || ctx.contains("@RestController") ||
                    ctx.contains("@Controller")) {
                    base = it.groupValues[1]
                } else out.add(Endpoint("ANY", join(base, it.groupValues[1]), rel, i + 1))
                // Each line yields at most one endpoint, so the order of the checks below sets
                // their priority.
                continue
            }
            reJaxPath.find(l)?.let {
                // Treated as a class-level base when "class" appears on the same or the next line.
                if (next.contains(Regex("\\bclass\\s")) || l.contains(Regex("\\bclass\\s"))) base = it.groupValues[1]
                else out.add(Endpoint("PATH", join(base, it.groupValues[1]), rel, i + 1))
                continue
            }
            // Spring names come capitalised, e.g. "Get", and are uppercased to "GET".
            reSpring.find(l)?.let { out.add(Endpoint(it.groupValues[1].uppercase(), join(base, it.groupValues[2]), rel, i + 1)); continue }
            // A JAX-RS method annotation carries no path of its own, so the current base is used
            // as the route as stored.
            reJaxMethod.find(l)?.let { out.add(Endpoint(it.groupValues[1], base, rel, i + 1)); continue }
            reExpress.find(l)?.let { out.add(Endpoint(it.groupValues[1].uppercase(), it.groupValues[2], rel, i + 1)); continue }
            rePy.find(l)?.let { out.add(Endpoint(it.groupValues[1].uppercase(), it.groupValues[2], rel, i + 1)); continue }
            reFlask.find(l)?.let { out.add(Endpoint("ANY", it.groupValues[1], rel, i + 1)); continue }
            reGin.find(l)?.let { out.add(Endpoint(it.groupValues[1], it.groupValues[2], rel, i + 1)); continue }
            reGoHttp.find(l)?.let { out.add(Endpoint("ANY", it.groupValues[1], rel, i + 1)); continue }
            // ASP routes reuse whatever base the Spring or JAX-RS checks set earlier in this text.
            reAsp.find(l)?.let { out.add(Endpoint(it.groupValues[1].uppercase(), join(base, it.groupValues[2]), rel, i + 1)); continue }
        }
        return out
    }

    // ─── Proje haritası ─────────────────────────────────────────────────────
    fun projectMap(root: File, budget: Int = 7000): String {
        // All sections are gathered in one pass over the files, then rendered in a fixed order.
        val files = walk(root)
        val out = mutableListOf<String>()
        val endpoints = mutableListOf<Endpoint>()
        val entities = mutableListOf<String>()
        // mapOf keeps insertion order, so the layer checks below always run Controller, Service,
        // Repository, then Config.
        val layers = mapOf(
            "Controller" to mutableListOf<String>(), "Service" to mutableListOf<String>(),
            "Repository" to mutableListOf<String>(), "Config" to mutableListOf<String>())
        val langs = HashMap<String, Int>()
        val builds = mutableListOf<String>()
        // Insertion-ordered set: each migration directory appears once, in first-seen order.
        val migrations = linkedSetOf<String>()
        val dirs = HashMap<String, Int>()

        for (f in files) {
            val r = rel(root, f)
            // Files at the root count under ".".
            val dir = r.substringBeforeLast('/', ".")
            dirs[dir] = (dirs[dir] ?: 0) + 1
            if (f.name in BUILD) builds.add(r)
            // Checked before the CODE filter so that SQL or XML migration files still mark their
            // directory.
            if (r.contains(Regex("(^|/)(migrations?|db/migration|flyway|liquibase)/", RegexOption.IGNORE_CASE))) migrations.add(dir)
            if (!CODE.matches(f.name)) continue
            val ext = f.extension.lowercase()
            langs[ext] = (langs[ext] ?: 0) + 1
            val base = f.nameWithoutExtension
            for (k in layers.keys) {
                // The first layer that matches wins: "UserControllerImpl" or a path with
                // "controllers/" goes to Controller, and "ConfigService" lands in Service because
                // Service is tested before Config.
                if (base.contains(Regex("$k(s|Impl)?$", RegexOption.IGNORE_CASE)) ||
                    r.contains(Regex("(^|/)${k.lowercase()}s?/"))) { layers[k]!!.add(r); break }
            }
            // Layer placement does not need the content, so an oversized file is still counted in
            // a layer even though it is not scanned.
            val text = readSafe(f) ?: continue
            endpoints.addAll(scanEndpoints(text, r))
            // entity
            if (text.contains(Regex("@(Entity|Table|Document|MappedSuperclass)\\b|\\bmodels\\.Model\\b|\\bsequelize\\.define|\\bnew\\s+Schema\\s*\\(|\\bmodel\\s+\\w+\\s*\\{"))) {
                // The name comes from the first class or model declaration in the file, or the
                // bare file name if none is found.
                val name = Regex("\\b(?:class|model)\\s+(\\w+)").find(text)?.groupValues?.get(1) ?: base
                entities.add("$name ($r)")
            }
        }

        out.add("[PROJE HARİTASI] ${root.name} — ${files.size} dosya")
        // The five most common code extensions, by file count.
        out.add("Diller: " + langs.entries.sortedByDescending { it.value }.take(5)
            .joinToString(" ") { ".${it.key}:${it.value}" })
        if (builds.isNotEmpty()) out.add("Derleme/yapılandırma: " + builds.take(15).joinToString(", "))
        // Bağımlılıklar (pom/package/gradle) — yapı kanıtı
        val pomLike = builds.filter { it.contains(Regex("(^|/)(pom\\.xml|package\\.json|build\\.gradle(\\.kts)?)$")) }
        // Only the first two pom, package.json or Gradle files are read for dependencies.
        for (b in pomLike.take(2)) {
            val t = readSafe(File(root, b)) ?: continue
            val deps = when {
                b.endsWith("pom.xml") -> Regex("<artifactId>([^<]+)</artifactId>").findAll(t).map { it.groupValues[1] }.toList()
                // Collects the keys of the dependency blocks whose value looks like a version string.
                b.endsWith("package.json") -> Regex("\"(?:d|\\w+D)ependencies\"\\s*:\\s*\\{([^}]*)\\}").findAll(t)
                    .flatMap { d -> Regex("\"([@\\w./-]+)\"\\s*:\\s*\"[~^]?[\\w.*-]+\"").findAll(d.groupValues[1]) }.map { it.groupValues[1] }.toList()
                else -> Regex("(?:implementation|api|compileOnly|runtimeOnly)\\s*\\(?\\s*['\"]([^'\"]+)['\"]").findAll(t).map { it.groupValues[1] }.toList()
            }
            if (deps.isNotEmpty()) out.add("Bağımlılıklar ($b): " + deps.distinct().take(25).joinToString(", "))
        }
        // Folders nested more than six segments deep are left out, then the 18 largest are listed.
        out.add("Başlıca klasörler (dosya sayısı): " + dirs.entries.filter { it.key.split('/').size <= 6 }
            .sortedByDescending { it.value }.take(18).joinToString(", ") { "${it.key}(${it.value})" })
        for (k in layers.keys) {
            val v = layers[k]!!
            // Only file names are shown; the count in brackets still covers every file in the
            // layer.
            if (v.isNotEmpty()) out.add("$k katmanı (${v.size}): " + v.take(12).joinToString(", ") { it.substringAfterLast('/') }
                + if (v.size > 12) " …" else "")
        }
        if (endpoints.isNotEmpty()) {
            out.add("HTTP uç noktaları (${endpoints.size}):")
            for (e in endpoints.take(80)) out.add("  ${e.method.padEnd(6)}${e.route}  ← ${e.file}:${e.line}")
            // Endpoints beyond the first 80 are only counted.
            if (endpoints.size > 80) out.add("  … +${endpoints.size - 80} uç nokta daha (code_search ile ara)")
        }
        if (entities.isNotEmpty()) out.add("Entity/model (${entities.size}): " + entities.take(30).joinToString(", "))
        if (migrations.isNotEmpty()) out.add("Migration klasörleri: " + migrations.take(5).joinToString(", "))
        val s = out.joinToString("\n")
        // The cut is by characters, so the result can exceed budget by the length of the marker.
        return if (s.length > budget) s.take(budget) + "\n…(harita kısaltıldı)" else s
    }

    // ─── Proje genelinde arama ───────────────────────────────────────────────
    private fun globToRegex(g: String): Regex {
        val sb = StringBuilder()
        for (c in g) when (c) {
            '*' -> sb.append("[^/]*"); '?' -> sb.append("[^/]"); '.' -> sb.append("\\."); else -> sb.append(Regex.escape(c.toString()))
        }
        return Regex("(^|/)$sb$")
    }

    /**
     * A failed search returns a message string rather than throwing; matches come back as
     * "path:line: text".
     */
    fun codeSearch(root: File, query: String, glob: String?, regex: Boolean, caseSensitive: Boolean, limit: Int = 80): String {
        if (query.isBlank()) return "Boş sorgu."
        val opts = if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
        // In literal mode the query is escaped, so characters such as "(" are matched as text.
        val re = try { if (regex) Regex(query, opts) else Regex(Regex.escape(query), opts) }
        catch (e: Exception) { return "Geçersiz regex: ${e.message}" }
        val gre = glob?.let { if (it.isBlank()) null else globToRegex(it) }
        val out = mutableListOf<String>()
        var total = 0
        for (f in walk(root)) {
            val r = rel(root, f)
            // A glob replaces the default filter entirely; without one, only code files and the
            // listed config and text extensions are searched.
            if (gre != null) { if (!gre.containsMatchIn(r)) continue }
            else if (!CODE.matches(f.name) && f.extension.lowercase() !in setOf("xml","yml","yaml","json","properties","sql","md","gradle","toml")) continue
            val text = readSafe(f) ?: continue
            val lines = text.split("\n")
            for (i in lines.indices) {
                if (re.containsMatchIn(lines[i])) {
                    // Counts every matching line, even past the limit, so the footer can report
                    // the true total.
                    total++
                    if (out.size < limit) out.add("$r:${i + 1}: ${lines[i].trim().take(200)}")
                }
            }
        }
        if (out.isEmpty()) return "(eşleşme yok)"
        return out.joinToString("\n") + (if (total > out.size) "\n…toplam $total eşleşme, ilk ${out.size} gösterildi" else "")
    }

    // ─── Dosya anatomisi ─────────────────────────────────────────────────────
    class Decl(val kind: String, val name: String, val line: Int, val text: String)

    /**
     * Declaration patterns tried in order: types, keyword functions, then Java-style methods,
     * which need at least one modifier and whose empty "()" group makes the kind read as "method".
     */
    private val reDecl = listOf(
        Regex("^\\s*(?:(?:public|private|protected|internal|abstract|final|open|sealed|data|static|export|default|async|suspend|override|inline)\\s+)*(class|interface|enum|object|record|trait|struct|type)\\s+(\\w+)"),
        Regex("^\\s*(?:(?:public|private|protected|internal|abstract|final|open|static|override|suspend|synchronized|async|export|default)\\s+)*(fun|function|def|func|fn)\\s+(?:<[^>]*>\\s*)?(?:\\w+\\.)?(\\w+)\\s*[(<]"),
        Regex("^\\s*(?:(?:public|private|protected|static|final|abstract|synchronized|native)\\s+)+(?:<[^>]+>\\s+)?[\\w<>\\[\\],.? ]+?\\s+()(\\w+)\\s*\\([^;]*$")
    )

    fun outline(f: File): List<Decl> {
        val text = readSafe(f) ?: return emptyList()
        val out = mutableListOf<Decl>()
        val lines = text.split("\n")
        for (i in lines.indices) {
            val l = lines[i]
            // Lines longer than 300 characters are ignored.
            if (l.length > 300) continue
            for (re in reDecl) {
                val m = re.find(l) ?: continue
                val kind = m.groupValues[1].ifEmpty { "method" }
                val name = m.groupValues[2]
                // Control-flow keywords caught by the method pattern are dropped, and the break
                // below stops the other patterns from retrying that line.
                if (name !in setOf("if", "for", "while", "switch", "catch", "return", "new", "else"))
                    out.add(Decl(kind, name, i + 1, l.trim().take(140)))
                break
            }
        }
        return out
    }

    fun fileOutline(f: File): String {
        val d = outline(f)
        if (d.isEmpty()) return "(sembol bulunamadı)"
        // At most 150 declarations, each shown as "line: kind name — source".
        return d.take(150).joinToString("\n") { "${it.line}: ${it.kind} ${it.name}  — ${it.text}" }
    }

    /**
     * Sembol ara: adı sorguyu içeren sınıf/fonksiyon/metot tanımlarını dosya:satır ile
     * döndürür.
     */
    fun findSymbol(root: File, query: String, limit: Int = 60): String {
        // Matches are case-insensitive substrings of declaration names, so "user" finds
        // "UserService"; the search stops as soon as the limit is reached.
        if (query.isBlank()) return "Boş sorgu."
        val q = query.lowercase()
        val out = mutableListOf<String>()
        for (f in walk(root)) {
            if (!CODE.matches(f.name)) continue
            for (d in outline(f)) {
                if (d.name.lowercase().contains(q)) {
                    out.add("${rel(root, f)}:${d.line}: ${d.kind} ${d.name}")
                    if (out.size >= limit) return out.joinToString("\n") + "\n…(sınır)"
                }
            }
        }
        return if (out.isEmpty()) "(sembol yok)" else out.joinToString("\n")
    }

    fun findReferences(root: File, symbol: String): String {
        // Only word characters are accepted, so the symbol goes into the regex unescaped; with \b
        // on both sides, "User" matches "User(" but not "UserService".
        if (!symbol.matches(Regex("^\\w+$"))) return "Geçerli bir sembol adı ver."
        return codeSearch(root, "\\b$symbol\\b", null, regex = true, caseSensitive = true, limit = 100)
    }

}
