/*
 * Picks the few repository files most related to a request and shortens long chat histories. rank
 * tokenizes the query, scores each relative path by where tokens appear in it, then reads up to 60
 * top candidates from disk to add points for content matches. compact works on its own and folds
 * all but the last turns into one summary message.
 */
package com.talrator.ui

import java.io.File

/**
 * Mini "bütçe": tam depoyu göndermek yerine istekle alakalı birkaç dosyayı seçer
 * (adı + içeriği hafif puanlama) ve uzun sohbet geçmişini özetler.
 */
object Relevance {

    private val STOP = setOf(
        "için","icin","bir","bu","şu","su","ile","ama","gibi","olan","olarak","daha","çok","cok",
        "lütfen","lutfen","the","and","for","with","this","that","from","into","please","dosya",
        "file","kod","code","bana","sana","yap","ekle","düzelt","duzelt","fix","add","make","create",
        "oluştur","olustur","yaz","write","nasıl","nasil","nedir","neden"
    )

    fun tokenize(q: String): List<String> {
        // Splits camelCase first, so "getUserName" becomes "get User Name", then turns path
        // separators into spaces and lowercases.
        val s = q.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
            .replace(Regex("[_\\-./\\\\]+"), " ").lowercase()
        // Drops tokens under three characters and stop words, then removes duplicates so a
        // repeated word cannot double a score.
        return s.split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length >= 3 && it !in STOP }.distinct()
    }

    /** rels içinden isteğe en alakalı topN göreli yolu döndürür (puan>0). */
    fun rank(base: File, rels: List<String>, query: String, topN: Int = 12): List<String> {
        val tokens = tokenize(query)
        // With no usable tokens, it returns at once and reads no files.
        if (tokens.isEmpty()) return emptyList()
        val scores = LinkedHashMap<String, Int>()
        for (p in rels) {
            val lp = p.lowercase().replace('\\', '/')
            val name = lp.substringAfterLast('/')
            var s = 0
            for (t in tokens) {
                // A token counts once per path. For "src/UserRepo.kt" with tokens user and src,
                // the file name gives 6 for user and the directory gives 2 for src, for 8 in
                // total.
                if (name.contains(t)) s += 6 else if (lp.contains(t)) s += 2
            }
            scores[p] = s
        }
        // Üst adayların içeriğini (ilk 20K) de tara — içerik eşleşmesi puanı artırır.
        for (p in scores.entries.sortedByDescending { it.value }.take(60).map { it.key }) {
            if (!p.matches(TEXT_EXT)) continue
            val txt = try {
                val f = File(base, p)
                // Files of 400000 bytes or more, and any read error, give empty text, so they get
                // no content points.
                if (f.length() < 400_000) f.readText().take(20000).lowercase() else ""
            } catch (e: Exception) { "" }
            if (txt.isEmpty()) continue
            for (t in tokens) {
                // Starting at -1 makes the first search begin at index 0, and each later search
                // begins one past the last hit.
                var c = 0; var i = -1
                // en fazla 5 tekrar say
                while (c < 5 && txt.indexOf(t, i + 1).also { i = it } >= 0) c++
                scores[p] = (scores[p] ?: 0) + c
            }
        }
        // Ties go to the shorter path.
        return scores.entries.filter { it.value > 0 }
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key.length })
            .take(topN).map { it.key }
    }

    /**
     * The pattern "ya?ml" accepts both yml and yaml.
     */
    private val TEXT_EXT = Regex(
        ".*\\.(java|kt|ts|tsx|js|jsx|py|go|rs|cs|php|rb|xml|json|ya?ml|gradle|md|sql|html|css)$",
        RegexOption.IGNORE_CASE
    )

    /** Uzun sohbeti hafifçe özetler: son [keep] tur ham kalır, eskiler kısaltılır. */
    fun compact(hist: List<Pair<String, String>>, keep: Int = 6, perOld: Int = 160): List<Pair<String, String>> {
        if (hist.size <= keep) return hist
        val old = hist.take(hist.size - keep)
        val brief = old.joinToString("\n") { (role, txt) ->
            val one = txt.replace(Regex("```[\\s\\S]*?```"), "[kod]").replace(Regex("\\s+"), " ").trim()
            // Any role other than "user" is labelled A.
            val r = if (role == "user") "K" else "A"
            "$r: ${if (one.length > perOld) one.take(perOld) + "…" else one}"
        }
        // For 10 turns with keep 6, the result is one summary entry plus the last 6 turns, 7
        // entries in all.
        return listOf("user" to "[Önceki konuşmanın özeti]\n$brief") + hist.takeLast(keep)
    }
}
