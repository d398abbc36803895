/*
 * Decides whether a file path, shell command or diff section touches credential material, and
 * masks secret-looking values in text and JSON. isSensitivePath checks in order: known secret
 * directories, subpaths, file names via isSecretName, and finally patterns from a root's
 * .apexignore loaded through loadIgnore and tested with matchesIgnore. commandTouchesSecret and
 * filterDiff run isSensitivePath on command tokens and diff headers. redact applies fixed token
 * patterns first, then context patterns (Bearer, URL userinfo, assignments). redactJson adds each
 * count to a shared atomic counter that takeRedactions drains.
 */
package com.talrator.ui

import java.io.File

/**
 * Hassas dosya / sır tespiti ve otomatik redaksiyon.
 * - isSensitivePath: .ssh/.aws/.env/anahtar dosyaları ve .apexignore kurallarına uyan yollar hassas sayılır.
 * - redact: metindeki sır desenleri <GİZLİ:…> etiketleriyle değiştirilir.
 */
object Secrets {
    /**
     * Matched against whole lowercased path segments, so ".ssh" anywhere in a path marks it
     * sensitive, but "x.ssh" does not.
     */
    val SECRET_DIRS = listOf(".ssh", ".aws", ".gnupg", ".kube", ".docker", ".azure", ".terraform", ".password-store")
    /**
     * Compared against a lowercased path wrapped in slashes, so both files inside these folders
     * and the folder path itself match.
     */
    private val SUBPATHS = listOf("/.config/gcloud/", "/.config/gh/", "/library/keychains/")
    private val EXT = setOf(".pem", ".key", ".p12", ".pfx", ".jks", ".keystore", ".ppk", ".p8", ".kdbx", ".tfstate", ".tfvars", ".kubeconfig")
    private val NAMES = setOf(".npmrc", ".pypirc", ".netrc", "_netrc", ".git-credentials", ".htpasswd", ".pgpass", ".dockercfg", "wallet.dat", "kubeconfig")
    /**
     * Marks .env variants that are templates: ".env.example" is not secret, ".env.local" is.
     */
    private val ENV_SAFE = Regex("\\.(example|sample|template|dist)$")
    /**
     * The first pattern uses a lookahead so "id_rsa" matches but "id_rsa.pub" does not.
     */
    private val BASENAME = listOf(
        Regex("^id_(rsa|dsa|ecdsa|ed25519)(?!.*\\.pub$)"),
        Regex("^(credentials?|secrets?)(\\.(json|ya?ml|toml|ini|env|txt|cfg|conf|properties))?$"),
        Regex("^service[-_]?account.*\\.json$"),
        Regex("^firebase-adminsdk.*\\.json$")
    )

    /**
     * Komutta sistem parola dosyaları, anahtarlık, kimlik bilgisi adları veya üst dizin
     * geçişi (`..`) geçiyorsa komut doğrudan hassas sayılır (büyük/küçük harf duyarsız).
     */
    private val SENSITIVE_CMD = Regex("/etc/|shadow|passwd|\\.\\.|keychain|credentials", RegexOption.IGNORE_CASE)

    // .apexignore önbelleği (mtime'a göre) — her istekte diskten okuyup ayrıştırmamak için.
    private val ignoreCache = HashMap<String, Pair<Long, IgnoreRules>>()

    /**
     * Takes only a final path segment. Checks run in order: .env rule, exact names, last
     * extension, then basename patterns. For example, "Server.PEM" lowercases to ".pem", which is
     * in EXT.
     */
    fun isSecretName(base: String): Boolean {
        val b = base.lowercase()
        if (b.startsWith(".env")) return !ENV_SAFE.containsMatchIn(b)
        if (b in NAMES) return true
        val dot = b.lastIndexOf('.')
        if (dot >= 0 && b.substring(dot) in EXT) return true
        return BASENAME.any { it.containsMatchIn(b) }
    }

    // ── .apexignore — ayrıştırıcı + eşleşme ──
    // Boş satırlar ve `#` yorumları atlanır; `!` (yeniden-dahil et) kuralları da atlanır.
    // Eşleşme (gitignore benzeri): glob `/`'a dek; `**` sınır aşar, çıplak ad herhangi bir segmente iner.
    class IgnoreRules(val patterns: List<String>)

    /**
     * Negated "!" lines are dropped, so exclusions never re-include a path. Lines are trimmed.
     */
    fun parseIgnore(text: String): IgnoreRules {
        val pats = text.lineSequence().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("!") }.toList()
        return IgnoreRules(pats)
    }

    /**
     * Builds a case-insensitive whole-string regex: "*.log" becomes ^[^/]*\.log$. "**" becomes
     * ".*" and can span "/"; "**" before a slash may also match no folder, so a rule such as
     * "**" + "/x" also matches "x" at the root.
     * Other characters are escaped literally.
     */
    private fun globToRe(g: String): Regex {
        val sb = StringBuilder()
        var i = 0
        while (i < g.length) {
            val c = g[i]
            when {
                c == '*' && g.startsWith("**/", i) -> { sb.append("(?:.*/)?"); i += 2 } // sıfır ya da daha çok klasör
                c == '*' && i + 1 < g.length && g[i + 1] == '*' -> { sb.append(".*"); i++ } // dizin sınırlarını aşar
                c == '*' -> sb.append("[^/]*")
                c == '?' -> sb.append("[^/]")
                else -> sb.append(Regex.escape(c.toString()))
            }
            i++
        }
        return Regex("^$sb$", RegexOption.IGNORE_CASE)
    }

    /**
     * Path separators are normalised to "/" and a leading "./" or "/" is stripped before matching.
     */
    fun matchesIgnore(relPath: String, rules: IgnoreRules?): Boolean {
        if (rules == null || rules.patterns.isEmpty()) return false
        val r = relPath.replace('\\', '/').removePrefix("./").removePrefix("/")
        val segs = r.split('/')
        for (raw in rules.patterns) {
            var p = raw.replace('\\', '/')
            val dirOnly = p.endsWith("/")
            if (dirOnly) p = p.dropLast(1)
            val anchored = p.startsWith("/") || (p.length > 1 && p.dropLast(1).contains("/"))
            p = p.removePrefix("/")
            val re = globToRe(p)
            if (anchored) {
                if (re.matches(r)) return true
                // Also tests each leading prefix, so anchored "out/gen" matches
                // "out/gen/file.txt".
                for (i in 1 until segs.size) if (re.matches(segs.subList(0, i).joinToString("/"))) return true
            } else {
                // Çıplak ad herhangi bir segmente eşleşir; dizin kuralı (`/` ile biten)
                // son segmenti (dosya adının kendisini) atlar.
                for (i in segs.indices) {
                    // For "logs/", the path "x/logs/a.txt" matches on the middle segment, but
                    // "x/logs" alone does not, because its last segment is treated as a file.
                    if (dirOnly && i == segs.size - 1) continue
                    if (re.matches(segs[i])) return true
                }
            }
        }
        return false
    }

    /** root/.apexignore'u kural seti olarak oku (mtime önbellekli; yoksa null). */
    fun loadIgnore(root: String?): IgnoreRules? {
        if (root == null) return null
        val f = File(root, ".apexignore")
        // Dropping the cache entry when the file disappears keeps a later recreation from reusing
        // stale rules.
        if (!f.isFile) { ignoreCache.remove(f.path); return null }
        val m = f.lastModified()
        // A cached entry is reused only if the modification time is unchanged.
        ignoreCache[f.path]?.let { if (it.first == m) return it.second }
        // A read failure returns null and caches nothing, so the next call retries.
        val rules = try { parseIgnore(f.readText()) } catch (e: Exception) { return null }
        ignoreCache[f.path] = m to rules
        return rules
    }

    fun isSensitivePath(p: String, root: String? = null): Boolean {
        val n = p.replace('\\', '/')
        // Empty segments from repeated or leading slashes are ignored, so "" or "/" is never
        // sensitive.
        val segs = n.split('/').filter { it.isNotEmpty() }
        if (segs.isEmpty()) return false
        val lowSegs = segs.map { it.lowercase() }
        if (lowSegs.any { it in SECRET_DIRS }) return true
        val low = "/" + lowSegs.joinToString("/") + "/"
        if (SUBPATHS.any { low.contains(it) }) return true
        if (isSecretName(segs.last())) return true
        if (root != null) loadIgnore(root)?.let { rules ->
            // .apexignore göreli desenleri köke göre eşleşir; p mutlak ise köke göre göreliyle sına.
            val rel = if (File(p).isAbsolute) try { File(p).relativeTo(File(root)).path.replace('\\', '/') } catch (e: Exception) { n } else n
            // A relative path starting with ".." lies outside root and is never tested against
            // that root's ignore rules.
            if (!rel.startsWith("..") && matchesIgnore(rel, rules)) return true
        }
        return false
    }

    /**
     * Returns true on the keyword regex first, then on any token that isSensitivePath accepts.
     */
    fun commandTouchesSecret(cmd: String, root: String? = null): Boolean {
        if (SENSITIVE_CMD.containsMatchIn(cmd)) return true
        // Splits on whitespace, quotes and shell operators, so "cat ~/.ssh/id_rsa|less" yields the
        // token "~/.ssh/id_rsa".
        for (tok in cmd.split(Regex("[\\s;&|<>()`$\"']+"))) {
            if (tok.isEmpty()) continue
            // Turns "~/x" into "HOME/x" so the path keeps a real first segment; ".ssh" is then
            // found as a segment.
            val expanded = tok.replace(Regex("^~[\\\\/]"), "HOME/")
            if (isSensitivePath(expanded, root)) return true
        }
        return false
    }

    /** Hassas yollara ait diff bölümlerini çıkar; (süzülmüş metin, çıkarılan yollar). */
    fun filterDiff(diff: String, root: String? = null): Pair<String, List<String>> {
        // The lookahead split keeps each "diff --git" header with its section, so joining with ""
        // restores the original text.
        val parts = diff.split(Regex("(?m)^(?=diff --git )"))
        val removed = mutableListOf<String>()
        val re = Regex("^diff --git a/(.+?) b/(.+)$")
        // A preamble before the first header has no match and is kept. Checking both a/ and b/
        // paths drops renames into or out of sensitive locations, recording the b/ path.
        val keep = parts.filter { sec ->
            val m = re.find(sec.lineSequence().firstOrNull() ?: "")
            if (m == null) true
            else if (isSensitivePath(m.groupValues[2], root) || isSensitivePath(m.groupValues[1], root)) { removed.add(m.groupValues[2]); false }
            else true
        }
        return keep.joinToString("") to removed
    }

    // ── Redaksiyon ──
    private val REDACT_RULES: List<Pair<Regex, String>> = listOf(
        Regex("-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?(?:-----END [A-Z ]*PRIVATE KEY-----|$)") to "<GİZLİ:özel-anahtar>",
        Regex("\\bAKIA[0-9A-Z]{16}\\b") to "<GİZLİ:aws-anahtarı>",
        Regex("\\bAIza[0-9A-Za-z_-]{35}\\b") to "<GİZLİ:google-anahtarı>",
        Regex("\\b(?:ghp|gho|ghu|ghs|ghr)_[0-9A-Za-z]{30,}\\b") to "<GİZLİ:github-token>",
        Regex("\\bgithub_pat_[0-9A-Za-z_]{40,}\\b") to "<GİZLİ:github-token>",
        Regex("\\bglpat-[0-9A-Za-z_-]{20,}\\b") to "<GİZLİ:gitlab-token>",
        Regex("\\bsk-(?:ant-|proj-|or-v1-)?[A-Za-z0-9_-]{20,}\\b") to "<GİZLİ:api-anahtarı>",
        Regex("\\bxox[abprs]-[0-9A-Za-z-]{10,}\\b") to "<GİZLİ:slack-token>",
        Regex("\\bgsk_[0-9A-Za-z]{20,}\\b") to "<GİZLİ:api-anahtarı>",
        Regex("\\bnvapi-[0-9A-Za-z_-]{20,}\\b") to "<GİZLİ:api-anahtarı>",
        Regex("\\bnpm_[0-9A-Za-z]{30,}\\b") to "<GİZLİ:npm-token>",
        Regex("\\bapx_[0-9a-f]{32}\\b") to "<GİZLİ:apex-erişim-kodu>",
        Regex("\\beyJ[A-Za-z0-9_-]{10,}\\.eyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}\\b") to "<GİZLİ:jwt>"
    )
    /**
     * Group 1 keeps the "Bearer " prefix so only the credential is masked.
     */
    private val BEARER = Regex("(\\bBearer\\s+)[A-Za-z0-9._~+/-]{20,}=*", RegexOption.IGNORE_CASE)
    private val URL_CRED = Regex("([a-z][a-z0-9+.-]*://[^\\s:@/'\"]+:)[^\\s@/'\"]{3,}(@)", RegexOption.IGNORE_CASE)
    private const val NAME_WORDS =
        "(?:secret|passw(?:or)?d|passwd|token|api[_-]?key|access[_-]?key|private[_-]?key|client[_-]?secret|auth(?:orization)?)"
    /**
     * The \2 backreference requires matching quotes and reuses them: api_key = "abcdefghijklmn"
     * keeps its quotes around <GİZLİ>.
     */
    private val ASSIGN_Q = Regex("(\\b[A-Za-z0-9_.-]*$NAME_WORDS[A-Za-z0-9_.-]*\\s*[:=]\\s*)([\"'`])([^\"'`\\s]{12,})\\2", RegexOption.IGNORE_CASE)
    /**
     * Whole-line, uppercase-only match with no IGNORE_CASE: DB_PASSWORD=longvalue1234 becomes
     * DB_PASSWORD=<GİZLİ>. Values under 12 characters are left alone.
     */
    private val ASSIGN_ENV = Regex("^([A-Z0-9_]*(?:SECRET|PASSW(?:OR)?D|PASSWD|TOKEN|API_?KEY|ACCESS_?KEY|PRIVATE_?KEY|CLIENT_?SECRET|AUTH(?:ORIZATION)?)[A-Z0-9_]*=)(\\S{12,})$", RegexOption.MULTILINE)

    /**
     * Shared across calls from redactJson; takeRedactions returns the total and resets it in one
     * atomic step.
     */
    private val redactions = java.util.concurrent.atomic.AtomicInteger(0)
    fun takeRedactions(): Int = redactions.getAndSet(0)

    /**
     * n counts every replacement across all passes. Fixed token patterns run before the generic
     * assignment patterns.
     */
    fun redact(text: String): Pair<String, Int> {
        if (text.isEmpty()) return text to 0
        var n = 0
        var t = text
        for ((re, label) in REDACT_RULES) t = re.replace(t) { n++; label }
        t = BEARER.replace(t) { n++; it.groupValues[1] + "<GİZLİ:token>" }
        t = URL_CRED.replace(t) { n++; it.groupValues[1] + "<GİZLİ>" + it.groupValues[2] }
        t = ASSIGN_Q.replace(t) { n++; "" + it.groupValues[1] + it.groupValues[2] + "<GİZLİ>" + it.groupValues[2] }
        t = ASSIGN_ENV.replace(t) { n++; it.groupValues[1] + "<GİZLİ>" }
        return t to n
    }

    fun redactJson(json: String): String {
        val root = try { com.google.gson.JsonParser.parseString(json) } catch (e: Exception) { null }
        // Input that is not JSON is redacted as plain text and still counted.
        if (root == null) { val (t, c) = redact(json); redactions.addAndGet(c); return t }
        return walk(root).toString()
    }

    /**
     * Rebuilds arrays and objects with redacted string values. Object keys and non-string
     * primitives pass through unchanged.
     */
    private fun walk(e: com.google.gson.JsonElement): com.google.gson.JsonElement {
        when {
            e.isJsonPrimitive && e.asJsonPrimitive.isString -> {
                val s = e.asString
                // Strings over 3,000,000 characters and "data:" URIs are returned untouched
                // without scanning.
                if (s.length > 3_000_000 || s.startsWith("data:")) return e
                val (t, n) = redact(s)
                // A new primitive is created only when something was replaced; otherwise the
                // original element is reused.
                if (n > 0) { redactions.addAndGet(n); return com.google.gson.JsonPrimitive(t) }
                return e
            }
            e.isJsonArray -> { val a = com.google.gson.JsonArray(); for (x in e.asJsonArray) a.add(walk(x)); return a }
            e.isJsonObject -> { val o = com.google.gson.JsonObject(); for ((k, v) in e.asJsonObject.entrySet()) o.add(k, walk(v)); return o }
            else -> return e
        }
    }
}
