/*
 * Decides where and how a model-generated snippet goes into a file, then produces the new text.
 * plan() strips fences, normalizes line endings, turns down empty or elided snippets and writes
 * whole-file bodies directly. Otherwise it anchors on the snippet's first non-blank line, its
 * opening JSX tag or, failing those, its declaration name. It scores each candidate range by
 * line-multiset similarity and accepts only a unique, reasonably sized winner. apply() turns Full
 * and Region plans into text, and mergeSystemPrompt and parseSearchReplace serve the
 * SEARCH/REPLACE merge round. All members are stateless.
 */
package com.talrator.ui

/**
 * Yapay zekânın ürettiği tek bir kod parçasını dosyaya NOKTASAL uygular.
 * Hedef: aynı fonksiyonun tekrar yazılması (ikinci bir kopya eklenmesi) YOK —
 * önce uygulamayı dener, başaramazsa "BİRLEŞTİR" moduna (mergeSystemPrompt)
 * düşülür.
 * Uygulama sırası:
 *  1) yeni-dosya / tam-dosya gövdesi → yaz
 *  2) bölge değiştirme: parçanın ilk dolu satırı (JSX/HTML'de başlık etiketi)
 *     dosyada aranır; bulunamazsa bildirim adıyla aranır. Adaylar benzerlikle
 *     skorlanıp en iyisi seçilir
 *  3) belirsizlik → Merge (tekrar üretim)
 */
object SmartApply {

    /**
     * Outcome of plan(): Full replaces the whole text, Region swaps a line range, and Merge means
     * no confident placement was found.
     */
    sealed class Plan {
        data class Full(val content: String) : Plan()
        /** endLine dâhil (0-tabanlı), replacement bölgenin yerine konacak metin */
        data class Region(val startLine: Int, val endLine: Int, val replacement: String) : Plan()
        /**
         * apply() returns null for this case, and reason is a human-readable Turkish message.
         */
        data class Merge(val reason: String) : Plan()
    }

    /** ``` çitlerini soy. */
    fun stripFences(s0: String): String {
        var s = s0.replace("\r\n", "\n")
        // Strips only when one fence wraps the entire text, for example "```kt\nfoo\n```" gives
        // "foo"; any other text passes through unchanged apart from the trimmed end.
        s = Regex("^\\s*```[^\\n]*\\n([\\s\\S]*?)\\n?```\\s*$")
            .find(s)?.let { it.groupValues[1] } ?: s
        return s.trimEnd()
    }

    /** Modelin "... mevcut kod ..." biçimi kısaltmalarını yakala → Merge için. */
    fun hasElision(s: String): Boolean {
        // The three patterns are a comment opener followed by an ellipsis, an ellipsis followed by
        // words such as "existing" or "kalan" (but not a spread such as "{...rest}" or ", ...other"),
        // and a line holding nothing but an ellipsis.
        val pats = listOf(
            Regex("^\\s*(//|#|/\\*|\\{/\\*|<!--|--)\\s*(\\.\\.\\.|…)", RegexOption.MULTILINE),
            Regex("(?<![({\\[,]\\s?)(\\.\\.\\.|…)\\s*(existing|rest|unchanged|same|other|mevcut|kalan|aynı|diğer|önceki|geri kalan)", RegexOption.IGNORE_CASE),
            Regex("^\\s*(\\.\\.\\.|…)\\s*$", RegexOption.MULTILINE),
        )
        return pats.any { it.containsMatchIn(s) }
    }

    /** Kaba bir süslü/parantez sayacı — string ve yorumları kırparak. */
    fun bracketDelta(text: String): Int {
        // Comments are removed first and string literals are emptied, so brackets inside them are
        // not counted; for example foo(a, ')') becomes foo(a, '') with delta 0.
        var t = text.replace(Regex("/\\*[\\s\\S]*?\\*/"), "")
        t = t.replace(Regex("(^|[^:])//.*$", RegexOption.MULTILINE), "$1")
        t = t.replace(Regex("`(?:\\\\.|[^`\\\\])*`"), "``")
        t = t.replace(Regex("\"(?:\\\\.|[^\"\\\\\\n])*\""), "\"\"")
        t = t.replace(Regex("'(?:\\\\.|[^'\\\\\\n])*'"), "''")
        var d = 0
        for (c in t) if (c == '(' || c == '[' || c == '{') d++ else if (c == ')' || c == ']' || c == '}') d--
        return d
    }

    /**
     * Collapses all whitespace runs, so "  a   b " becomes "a b" and lines compare equal
     * regardless of indentation.
     */
    private fun norm(l: String) = l.replace(Regex("\\s+"), " ").trim()

    private fun indentOf(l: String) = Regex("^[ \\t]*").find(l)?.value ?: ""

    /** Bir bildirim satırından fonksiyon/sınıf adını çıkar; yoksa null (METOT
     *  imzaları dâhil). */
    private val DECL = Regex("\\b(?:export\\s+)?(?:default\\s+)?(?:async\\s+)?(?:function\\*?|class|interface|enum|type|const|let|var|def|fun|func|struct|trait|impl)\\s+([A-Za-z_$][\\w$]*)")
    /**
     * Needs at least one modifier keyword, so "private int foo(" yields "foo" while a bare "int
     * foo(" does not match.
     */
    private val METHOD = Regex("^\\s*(?:@\\w+\\s+)*(?:(?:public|private|protected|static|final|override|suspend|async|virtual|abstract|synchronized)\\s+)+[\\w<>\\[\\],.? ]+?\\s+([A-Za-z_$][\\w$]*)\\s*\\(")
    /**
     * DECL is tried before METHOD; for example "export default async function bar()" yields "bar".
     */
    fun declName(line: String): String? =
        DECL.find(line)?.groupValues?.get(1) ?: METHOD.find(line)?.groupValues?.get(1)

    /**
     * A candidate region with its start line, its end line (inclusive) and its similarity score
     * plus a bonus.
     */
    private data class Candidate(val s: Int, val e: Int, val score: Double)

    /** İki satır listesi arasındaki benzerlik (norm(a-text) ∩ norm(b-text)). */
    fun similarity(a: List<String>, b: List<String>): Double {
        // The result is the multiset overlap divided by the larger count; for example 4 lines
        // against 5 lines with 3 in common gives 3/5 = 0.6. Duplicates match only as often as they
        // occur in b.
        val aa = a.map { norm(it) }.filter { it.isNotEmpty() }
        val bb = b.map { norm(it) }.filter { it.isNotEmpty() }
        if (aa.isEmpty() || bb.isEmpty()) return 0.0
        val bag = HashMap<String, Int>()
        for (x in bb) bag[x] = (bag[x] ?: 0) + 1
        var common = 0
        for (x in aa) { val n = bag[x] ?: 0; if (n > 0) { common++; bag[x] = n - 1 } }
        return common.toDouble() / maxOf(aa.size, bb.size)
    }

    /** Parçayı hedef girintisine oturt: ilk dolu satırın girintisi farkı kadar kaydır. */
    fun reindent(lines: List<String>, target: String): List<String> {
        // The shift is measured from the first non-blank line. Lines indented less than that are
        // stripped and set at the target indent, and blank lines are left untouched.
        val from = indentOf(lines.firstOrNull { it.isNotBlank() } ?: "")
        if (from == target) return lines
        return lines.map { l ->
            if (l.isBlank()) l
            else if (l.startsWith(from)) target + l.substring(from.length)
            else target + l.trimStart()
        }
    }

    /** `start` satırından süslü blok bitişini bul; süslü yoksa ;-satırı; yoksa -1. */
    private fun blockEnd(lines: List<String>, start: Int, maxSpan: Int): Int {
        // Depth accumulates per line. The block ends at the first line where depth comes back to
        // zero or below after having been positive, and the scan covers at most maxSpan + 1 lines.
        var d = 0; var opened = false
        val indent = indentOf(lines[start]).length
        for (i in start until minOf(lines.size, start + maxSpan + 1)) {
            d += bracketDelta(lines[i])
            // A declaration that has opened no block by the next declaration at its own indent or
            // less, or by the close of the block around it, ends at its own last non-blank line, so
            // "fun add() = 1" does not take the code after it.
            if (!opened && i > start && (d < 0 || (declName(lines[i]) != null && indentOf(lines[i]).length <= indent)))
                return (i - 1 downTo start).first { lines[it].isNotBlank() }
            if (d > 0) opened = true
            if (opened && d <= 0) return i
            // Applies only to the start line, so that a single-line statement such as "const x =
            // 1;" counts as its own block.
            if (!opened && i == start && Regex(";\\s*$").containsMatchIn(lines[i])) return i
        }
        return -1
    }

    /** Açılış etiketini okurken gerçek `>`i bul (string içindeki ya da `{...}`
     *  içindeki > ile karışmasın); döndürür: (kapanış ">" indeksi, öz-kapanışlı mı). */
    fun openTagEnd(t: String, from: Int): Pair<Int, Boolean> {
        // q holds the open quote character, or NUL when outside a string. Inside a string a
        // backslash skips the next character, so for "<A b={x>1} />" the inner '>' is ignored and
        // the final one is reported as self-closing.
        var brace = 0; var q = '\u0000'
        var i = from
        while (i < t.length) {
            val c = t[i]
            if (q == '\u0000') {
                if (c == '"' || c == '\'' || c == '`') q = c
                else if (c == '{') brace++
                else if (c == '}') brace--
                else if (c == '>' && brace == 0) return i to (i > 0 && t[i - 1] == '/')
            } else if (c == '\\') { i++ } else if (c == q) q = '\u0000'
            i++
        }
        return -1 to false
    }

    private fun lineCount(s: String) = s.count { it == '\n' }

    /** JSX öğesinin kapanış satırı (iç içe aynı etiketler derinlikle sayılır; iç
     *  öz-kapanışlılar atlanır). */
    private fun jsxEnd(lines: List<String>, start: Int, tag: String, maxSpan: Int): Int {
        // The lookahead keeps "<Tag" from matching "<TagList". Nested opening tags raise depth and
        // closing tags lower it, and the result is the line of the closing '>', found by counting
        // newlines before it.
        val t = lines.subList(start, minOf(lines.size, start + maxSpan + 1)).joinToString("\n")
        val re = Regex("<(/?)" + Regex.escape(tag) + "(?=[\\s>/]|$)")
        var depth = 0; var pos = 0
        while (true) {
            val m = re.find(t, pos) ?: return -1
            if (m.groupValues[1] == "/") {
                depth--
                val gt = t.indexOf('>', m.range.first)
                if (depth <= 0) return if (gt < 0) -1 else start + lineCount(t.substring(0, gt))
                pos = m.range.last + 1
            } else {
                val (gt, self) = openTagEnd(t, m.range.first + 1)
                if (gt < 0) return -1
                // A self-closing tag at depth 0 is the element itself, so it ends there; deeper
                // ones are skipped.
                if (self) { if (depth == 0) return start + lineCount(t.substring(0, gt)); pos = gt + 1 }
                else { depth++; pos = gt + 1 }
            }
        }
    }

    fun plan(fileText: String, raw: String): Plan {
        val snippet = stripFences(raw)
        val file = fileText.replace("\r\n", "\n")
        // An empty target file simply receives the whole snippet plus a newline.
        if (file.isBlank()) return Plan.Full(snippet + "\n")
        if (snippet.isBlank()) return Plan.Merge("boş parça")
        if (hasElision(snippet)) return Plan.Merge("parçada \"... mevcut kod ...\" kısaltması var")

        val fl = file.split("\n")
        val sl = snippet.split("\n")
        val fNon = fl.filter { it.isNotBlank() }
        val sNon = sl.filter { it.isNotBlank() }

        // parça boşluklar dışında dosyanın aynısı → tam dosya olarak yaz
        if (fNon.map { norm(it) } == sNon.map { norm(it) }) return Plan.Full(snippet + (if (file.endsWith("\n")) "\n" else ""))

        // File-preamble lines such as imports or a doctype let two texts count as starting the
        // same even when their first lines differ.
        val head = Regex("^\\s*(import |package |#!|'use |\"use |from \\S+ import|using |#include|<\\?php|<!DOCTYPE|<html)")
        val startsSame = norm(sNon[0]) == norm(fNon[0]) ||
            (head.containsMatchIn(sNon[0]) && head.containsMatchIn(fNon[0]))
        // Both lists are non-empty here, because the blank file and blank snippet cases have
        // already returned.
        val lenRatio = sNon.size.toDouble() / fNon.size
        val sim = similarity(fNon, sNon)
        // parça dosyanın tamamı gibi görünüyorsa tam dosya olarak yaz
        if (sim >= 0.3 || lenRatio >= 0.9) {
            // A whole-file rewrite needs a matching start, at least 60% of the file's length and
            // balanced brackets. For example, a 70-line snippet beginning with imports against a
            // 100-line file with similarity 0.5 is written as Full.
            if (startsSame && lenRatio >= 0.6 && bracketDelta(snippet) == 0)
                return Plan.Full(snippet + (if (file.endsWith("\n")) "\n" else ""))
        }

        // --- bölge arama: başlık satırı üzerinde aralıklar bul, en iyisini seç ---
        val maxSpan = maxOf(sNon.size * 4, sNon.size + 60)
        // Search windows span maxSpan lines; for example a 10-line snippet gives max(40, 70) = 70.
        val cands = mutableListOf<Candidate>()

        val firstIdx = sl.indexOfFirst { it.isNotBlank() }
        val first = sl[firstIdx]
        val last = sNon.last()
        // The snippet's net bracket balance; a file range ending on the snippet's last line must
        // reach the same balance.
        val snipDelta = bracketDelta(snippet)

        // JSX/HTML öğe imzası: başlık etiketinin adını çıkar (yalnızca `<Etiket`
        // biçimiyle başlayan satırlar).
        val firstN = norm(first)
        // A tag is taken only when the line starts with "<" and a letter; for example "<Button
        // onClick={f}>" gives the anchor "<Button".
        val tag = Regex("^<([A-Za-z][\\w.]*)").find(firstN)?.groupValues?.get(1)
        val anchor = if (tag != null) "<$tag" else firstN

        for (i in fl.indices) {
            val n = norm(fl[i])
            // The anchor must be followed by a space, '>' or '/', so "<ButtonGroup" is not a hit
            // for "<Button".
            val hit = if (tag != null) (n == anchor || n.startsWith("$anchor ") || n.startsWith("$anchor>") || n.startsWith("$anchor/"))
                      else n == firstN
            if (!hit) continue
            var e = -1
            if (tag != null) e = jsxEnd(fl, i, tag, maxSpan)
            if (e < 0) {
                // parçadaki ilk satırla başlayıp son satırla bitmesi beklenen aralık
                var d = 0
                // Scans forward for the snippet's last non-blank line at the same cumulative
                // bracket delta. For "fun f() {…}" (delta 0) it stops at the closing "}" where the
                // running delta is back to 0.
                for (j in i..minOf(fl.size - 1, i + maxSpan)) {
                    d += bracketDelta(fl[j])
                    if (norm(fl[j]) == norm(last) && d == snipDelta) { e = j; break }
                }
            }
            // Only a balanced snippet may fall back to the structural block end.
            if (e < 0 && snipDelta == 0) e = blockEnd(fl, i, maxSpan)

            // Etiketli parça: yalnız açılış etiketinden oluşuyorsa bölge dosyadaki
            // açılış etiketinin sonuna kadardır; parça ne kapanış ne öz-kapanış
            // içeriyorsa bu aday atlanır.
            if (tag != null) {
                val closes = Regex("</" + Regex.escape(tag) + "\\s*>").containsMatchIn(snippet)
                val sJoined = sl.subList(firstIdx, sl.size).joinToString("\n")
                // Parsing starts just after the snippet's first '<'. openOnly means the snippet is
                // exactly one opening tag with nothing after its '>'.
                val (sgt, sSelf) = openTagEnd(sJoined, sJoined.indexOf('<', 0) + 1)
                val openOnly = !closes && !sSelf && sgt >= 0 && sJoined.substring(sgt + 1).isBlank()
                if (openOnly) {
                    val fJoined = fl.subList(i, fl.size).joinToString("\n")
                    val fgt = openTagEnd(fJoined, fJoined.indexOf('<', 0) + 1).first
                    if (fgt < 0) continue
                    // The region then covers only the file's opening tag, from line i to the line
                    // of its '>'.
                    e = i + lineCount(fJoined.substring(0, fgt))
                } else if (!closes && !sSelf) continue   // başlık var ama parça öğeyi kapatmıyor
            }

            // Anchored candidates get +0.5 and name-based ones +0.4. The two sets never compete,
            // because the name search runs only when this list is empty.
            if (e >= 0) cands += Candidate(i, e, similarity(fl.subList(i, e + 1), sl) + 0.5)
        }

        // Ad düşürme: başlık satırı hiç bulunamadıysa bildirim adıyla da ara.
        if (cands.isEmpty()) {
            // For example "function save(x) {" gives "save"; every file line declaring the same
            // name is then measured with blockEnd.
            val name = declName(first)
            if (name != null) {
                for (i in fl.indices) {
                    if (declName(fl[i]) != name) continue
                    val e = blockEnd(fl, i, maxSpan)
                    if (e >= 0) cands += Candidate(i, e, similarity(fl.subList(i, e + 1), sl) + 0.4)
                }
            }
        }

        if (cands.isEmpty()) return Plan.Merge("parçanın dosyadaki yeri bulunamadı")
        cands.sortByDescending { it.score }
        val best = cands[0]
        // Scores within 0.05 count as ambiguous; for example 0.95 against 0.92 returns Merge.
        val tie = cands.size > 1 && cands[1].score >= best.score - 0.05
        // Caps the region size; a snippet with 10 non-blank lines allows at most 80 lines.
        val sane = best.e - best.s + 1 <= sNon.size * 4 + 40
        if (tie || !sane) return Plan.Merge(if (tie) "parça dosyada birden fazla yere uyuyor" else "eşleşen bölge çok büyük")

        // Leading blank lines are dropped, and trailing ones were already trimmed by stripFences.
        val region = sl.subList(firstIdx, sl.size)
        return Plan.Region(best.s, best.e, reindent(region, indentOf(fl[best.s])).joinToString("\n"))
    }

    fun apply(fileText: String, p: Plan): String? = when (p) {
        is Plan.Full -> if (fileText.contains("\r\n")) p.content.replace("\n", "\r\n") else p.content
        is Plan.Region -> {
            // If the file contains any CRLF, every joined line uses CRLF.
            val eol = if (fileText.contains("\r\n")) "\r\n" else "\n"
            val fl = fileText.replace("\r\n", "\n").split("\n")
            (fl.subList(0, p.startLine) + p.replacement.split("\n") + fl.subList(p.endLine + 1, fl.size))
                .joinToString(eol)
        }
        is Plan.Merge -> null
    }

    /** BİRLEŞTİR için sistem prompt'u. */
    fun mergeSystemPrompt(): String = """Sen bir kod BİRLEŞTİRME motorusun. Sana bir DOSYA ve bir KOD PARÇASI verilir. Parçanın amacını dosyaya en küçük ve doğru değişiklikle uygula: eski/bozuk kısmı SİL, yerine yenisini yaz; ikinci kopya EKLEME. Sadece şu biçimde blok(lar) yaz:
<<<<<<< SEARCH
(dosyada BİREBİR geçen satırlar)
=======
(yeni hali)
>>>>>>> REPLACE
Parça zaten dosyada varsa yalnızca NOCHANGE yaz."""

    /** SEARCH/REPLACE bloklarını ayıkla (5–9 işaret toleranslı). */
    fun parseSearchReplace(text: String): List<Pair<String, String>> {
        // Returns blocks in order of appearance and an empty list when none match, for example for
        // a bare NOCHANGE reply. A single newline before each separator is dropped from the
        // captures.
        val t = text.replace("\r\n", "\n")
        val rx = Regex("<{5,9} ?SEARCH[^\\n]*\\n([\\s\\S]*?)\\n?={5,9}[^\\n]*\\n([\\s\\S]*?)\\n?>{5,9} ?REPLACE")
        return rx.findAll(t).map { it.groupValues[1] to it.groupValues[2] }.toList()
    }
}
