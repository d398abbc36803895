/*
 * Finds live counterparts of paths inside archive or backup folders, and repairs a file by
 * reverting only the changes that sit on error lines, using an older version as the reference.
 * diffHunks splits two texts into changed regions. hunksAtErrors keeps the regions near the
 * reported errors. restoreHunks puts the older lines back in their place. planRestore runs these
 * steps for each baseline and picks the cheapest repair. describeHunks formats the chosen regions
 * for a reader.
 */
package com.talrator.ui

/**
 * HAFIZA TAMİRİ — yol eşleşmesi ve geçmişe dayalı bozulma onarımının deterministik kısmı.
 *
 *  1) sağ-kırp eşleşmesi      — arşiv dizinlerindeki bir yol için CANLI dosya adaylarını üret.
 *  2) bozulma cerrahisi       — bir geçmiş sürümle satır farkını çıkar, hata satırlarına dokunan
 *     hunk'ları geri al, geri kalan düzenlemeleri koru.
 *
 * Hiçbir şey uydurulmaz: bozulma motoru yalnızca ELİMİZDEKİ geçmişle çalışır.
 */
object Repair {

    // ─────────────────────────────────────────────────────────────
    // 1) KESİK-YOL EŞLEŞMESİ
    // ─────────────────────────────────────────────────────────────

    /**
     * Arşiv/yedek dizin adlarının konvansiyonları (_to_delete, _old, .bak, .orig …).
     * Yolun dizinlerinden biri bunlardan biriyle eşleşiyorsa yol ölü kabul edilir.
     */
    private val DIR_RE = Regex(
        "^(?:_to_delete|_eski|_old|old_src|\\.?trash|_trash|_?backups?|\\.backup" +
        "|__old__|_archive|\\.history|\\.lh|src_old(?:_\\w+)?" +
        "|.*_old_\\d+|.*\\.bak|.*\\.orig)$", RegexOption.IGNORE_CASE)

    /**
     * The last segment is dropped, so only directory names are tested: "a/_old/x.kt" matches,
     * while "a/x.bak" does not.
     */
    fun isArchivePath(p: String): Boolean =
        p.replace('\\', '/').split('/').dropLast(1).any { DIR_RE.matches(it) }

    /**
     * Bir yolun canlı eşlerini döndürür: son arşiv dizinine kadar (o dahil) olan kısım
     * atılır; kalan kuyruk için a) kuyruk, b) src/kuyruk, c) kuyruk src/ ile başlıyorsa
     * src'siz hali.
     * Örn: proje/_to_delete/src/content.js
     *      →  src/content.js · src/src/content.js · content.js
     */
    fun liveCandidates(rel: String): List<String> {
        val t = rel.replace('\\', '/').split('/')
        // sondan geriye, önünde arşiv dizini olan ilk segmente kadar git
        var i = t.size - 1
        // Walking back from the file name stops just after the last archive directory. If there is
        // no archive directory, i reaches 0 and the whole path becomes the tail, so "a/b.js" gives
        // "a/b.js" and "src/a/b.js".
        while (i > 0 && !DIR_RE.matches(t[i - 1])) i--
        val tail = t.drop(i)
        // The set drops duplicate candidates and keeps them in insertion order.
        val out = mutableSetOf<String>()
        if (tail.isNotEmpty()) {
            out += tail.joinToString("/")
            out += (listOf("src") + tail).joinToString("/")
            if (tail.first() == "src") out += tail.drop(1).joinToString("/")
        }
        return out.toList()
    }

    // ─────────────────────────────────────────────────────────────
    // 2) BOZULMA CERRAHİSİ (lineage diff + hunk silme)
    // ─────────────────────────────────────────────────────────────

    data class Hunk(val baseStart: Int, val base: List<String>, val curStart: Int, val cur: List<String>)
    /** Karşılaştırma için bir geçmiş sürüm: etiket ve içerik. */
    data class Baseline(val label: String, val content: String)

    fun diffHunks(baseText: String, curText: String): List<Hunk> {
        /**
         * Equal texts yield no hunks. Any other input yields at least one.
         */
        if (baseText == curText) return emptyList()
        val A = baseText.split("\n"); val B = curText.split("\n")
        var s = 0
        while (s < A.size && s < B.size && A[s] == B[s]) s++
        var ea = A.size; var eb = B.size
        /**
         * The ea > s and eb > s checks stop the common suffix from overlapping the common prefix,
         * as in "a\na" versus "a".
         */
        while (ea > s && eb > s && A[ea - 1] == B[eb - 1]) { ea--; eb-- }
        val a = A.subList(s, ea); val b = B.subList(s, eb)
        if (a.isEmpty() && b.isEmpty()) return emptyList()
        val n = a.size; val m = b.size
        // DP n*m hücre tutar; çok büyük bölgelerde tek blok döner
        if (n == 0 || m == 0 || n.toLong() * m > 4_000_000L) return listOf(Hunk(s, a.toList(), s, b.toList()))
        val dp = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0)
            /**
             * dp[i][j] holds the length of the longest common subsequence of a[i..] and b[j..].
             */
            dp[i][j] = if (a[i] == b[j]) dp[i + 1][j + 1] + 1 else maxOf(dp[i + 1][j], dp[i][j + 1])
        val hunks = ArrayList<Hunk>()
        var open: Triple<Int, Int, Pair<MutableList<String>, MutableList<String>>>? = null
        /**
         * A hunk is opened only once, recording its absolute start as s plus the local index.
         * Later lines are appended to it until a matching line closes it.
         */
        fun ensure(i: Int, j: Int) = open ?: Triple(s + i, s + j, Pair(mutableListOf<String>(), mutableListOf<String>())).also { open = it }
        fun close() { open?.let { hunks += Hunk(it.first, it.third.first, it.second, it.third.second) }; open = null }
        var i = 0; var j = 0
        while (i < n && j < m) {
            if (a[i] == b[j]) { close(); i++; j++ }
            else if (dp[i + 1][j] >= dp[i][j + 1]) { ensure(i, j).third.first += a[i]; i++ }
            else { ensure(i, j).third.second += b[j]; j++ }
        }
        while (i < n) { ensure(i, j).third.first += a[i]; i++ }
        while (j < m) { ensure(i, j).third.second += b[j]; j++ }
        close()
        return hunks
    }

    fun restoreHunks(curText: String, hunks: List<Hunk>): String {
        val lines = curText.split("\n").toMutableList()
        // Hunks are applied from the bottom up, so edits never shift the curStart of hunks still
        // waiting.
        for (h in hunks.sortedByDescending { it.curStart }) {
            // The bound check stops removal at the end of the list when a hunk reaches past it.
            repeat(h.cur.size) { if (h.curStart < lines.size) lines.removeAt(h.curStart) }
            lines.addAll(h.curStart, h.base)
        }
        return lines.joinToString("\n")
    }

    /** Seçilen geçmiş, hata satırlarına dokunan hunk'lar ve onarılmış içerik. */
    data class Plan(val baseline: Baseline, val hunks: List<Hunk>, val content: String)

    /** Hata satırlarından (1 tabanlı) birini ±slack içinde kapsayan hunk'lar. */
    fun hunksAtErrors(hunks: List<Hunk>, errLines: List<Int>, slack: Int = 1): List<Hunk> =
        hunks.filter { h ->
            errLines.any { e ->
                val hs = h.curStart; val he = h.curStart + maxOf(h.cur.size, 1) - 1
                val e0 = e - 1
                // Error lines are 1-based. A hunk at curStart 4 with 2 lines covers indices 3..6
                // with slack 1, so it matches errors 4 to 7.
                e0 in (hs - slack)..(he + slack)
            }
        }

    /** Hatalara dokunan hunk'ları her baseline'a göre geri alır; en az satır değiştireni seçer.
     *  Hataya dokunmayan düzenlemeler olduğu gibi kalır. */
    fun planRestore(current: String, errLines: List<Int>, baselines: List<Baseline>): Plan? {
        if (errLines.isEmpty()) return null
        var best: Plan? = null; var bestCost = Int.MAX_VALUE
        for (b in baselines) {
            // Empty baselines and baselines identical to the current text are skipped.
            if (b.content.isEmpty() || b.content == current) continue
            val hs = hunksAtErrors(diffHunks(b.content, current), errLines)
            if (hs.isEmpty()) continue
            val repaired = restoreHunks(current, hs)
            // Cost counts the lines removed plus the lines restored. The strict < keeps the
            // earliest baseline on ties, and the result is null if no baseline touches an error.
            val cost = hs.sumOf { it.cur.size + it.base.size }
            if (cost < bestCost) { bestCost = cost; best = Plan(b, hs, repaired) }
        }
        return best
    }

    // ─────────────────────────────────────────────────────────────
    //  SUNUM — insan-okur hunk dökümü.
    // ─────────────────────────────────────────────────────────────

    private fun cut(l: String) = if (l.length > 160) l.take(160) + "…" else l

    /**
     * Returns an empty string for no hunks. Otherwise it shows up to max hunks, each with at most
     * six current and six older lines of up to 160 characters, numbered from 1.
     */
    fun describeHunks(label: String, hunks: List<Hunk>, max: Int = 4): String {
        if (hunks.isEmpty()) return ""
        val out = ArrayList<String>()
        out += "[$label ile fark — bozulma burada olabilir]"
        for (h in hunks.take(max)) {
            out += "satır ${h.curStart + 1}:"
            h.cur.take(6).forEach { out += "  ŞİMDİ  : ${cut(it)}" }
            h.base.take(6).forEach { out += "  ESKİDEN: ${cut(it)}" }
        }
        return out.joinToString("\n")
    }
}
