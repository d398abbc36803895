/*
 * Extracts short lessons from a model's reply, screens each with length and content checks, and
 * ranks stored lessons against a query. parse depends on isSafe to drop lines, and similarity and
 * pickRelevant both depend on tokens. reflectionMessages builds the two-message request that asks
 * for the same line format parse reads back.
 */
package com.talrator.ui

import com.google.gson.JsonArray

/** Lesson extraction with safety checks, token similarity and relevance ranking for recall. */
object Learn {
    private val KINDS = listOf("tercih", "hata", "başarı", "kural")
    private val STOP = setOf(
        "için","ile","bir","bu","şu","ben","sen","ama","gibi","daha","çok","the","and","for","with","that","this",
        "olarak","veya","kadar","sonra")
    /**
     * Needs at least three characters from letters, digits and _.#+-, so "c++" and "node.js" stay
     * whole tokens while two-letter words are dropped.
     */
    private val WORD = Regex("[\\p{L}\\p{N}_.#+-]{3,}")

    // Detects a user message that starts as a correction or a standing instruction
    val CORRECTION_RE = Regex(
        "^(hayır|hayir|yanlış|yanlis|olmadı|olmadi|böyle değil|boyle degil|yapma|bir daha|asla|her zaman|bundan sonra|şöyle yap|şunu yapma)\\b",
        RegexOption.IGNORE_CASE)

    fun isSafe(t: String): Boolean {
        // Inclusive bounds: texts of 8 to 220 characters can pass.
        if (t.length < 8 || t.length > 220) return false
        if (Regex("https?://", RegexOption.IGNORE_CASE).containsMatchIn(t)) return false
        if (Regex("\\b(rm\\s+-|sudo\\b|curl\\b.*\\|\\s*(sh|bash)|chmod\\s+7|mkfs|:\\(\\)\\s*\\{)", RegexOption.IGNORE_CASE).containsMatchIn(t)) return false
        if (Regex("(ignore|disregard|forget).{0,20}(previous|above|instruction)|system prompt|önceki talimat|talimatları (unut|yoksay)|api[ _-]?key|parola|şifre|token\\b", RegexOption.IGNORE_CASE).containsMatchIn(t)) return false
        return true
    }

    /**
     * For "* [Hata | proje] run gradle clean first", group 1 lowercases to "hata", the scope
     * contains "proje", and the text becomes "run gradle clean first". Non-matching and unsafe
     * lines are skipped without counting toward max.
     */
    fun parse(raw: String, max: Int = 2): List<ParsedLesson> {
        val re = Regex("^\\s*[-*•]\\s*\\[\\s*([^|\\]]+?)\\s*\\|\\s*([^\\]]+?)\\s*\\]\\s*(.+)$")
        val out = mutableListOf<ParsedLesson>()
        for (line in raw.split(Regex("\\r?\\n"))) {
            val m = re.find(line) ?: continue
            // Uses a prefix match, so "başarılı" maps to "başarı", and any unknown kind falls back
            // to "kural".
            val kind = KINDS.firstOrNull { m.groupValues[1].lowercase().startsWith(it) } ?: "kural"
            val scope = if (Regex("proje", RegexOption.IGNORE_CASE).containsMatchIn(m.groupValues[2])) "proje" else "genel"
            // Markup characters are stripped before isSafe runs, so the check sees the final
            // stored text.
            val text = m.groupValues[3].replace(Regex("\\s+"), " ").trim().replace(Regex("[`*_]"), "")
            if (!isSafe(text)) continue
            out += ParsedLesson(kind, scope, text)
            if (out.size >= max) break
        }
        return out
    }

    fun tokens(s: String): List<String> =
        WORD.findAll(s.lowercase()).map { it.value }.filter { it !in STOP }.toList()

    /**
     * Jaccard index of the token sets: {gradle,build,fails} against {gradle,build,passes} gives
     * 2/4 = 0.5.
     */
    fun similarity(a: String, b: String): Double {
        val x = tokens(a).toSet(); val y = tokens(b).toSet()
        if (x.isEmpty() || y.isEmpty()) return 0.0
        val inter = x.count { it in y }
        return inter.toDouble() / (x.size + y.size - inter)
    }

    fun pickRelevant(all: List<Lesson>, query: String, project: String?, k: Int = 6): List<Lesson> {
        val q = tokens(query).toSet()
        return all
            .filter { it.score > -2 && (it.project == null || it.project == project) }
            .map { l ->
                val lt = tokens(l.text)
                // Counts over the token list, not a set, so a word repeated in the lesson counts
                // once per occurrence.
                val hit = lt.count { it in q }
                // The floor of 3 caps short texts: one hit in a two-token lesson gives 1/3, not
                // 1/2.
                val rel = hit.toDouble() / maxOf(3, lt.size)
                // Score scales relevance, so 2 gives ×1.5 and -1 gives ×0.75. Project lessons add
                // 0.05, preferences add 0.04, and uses add 0.003 each up to 0.03 at ten uses.
                val rank = rel * (1 + 0.25 * l.score) + (if (l.project != null) 0.05 else 0.0) +
                        (if (l.kind == "tercih") 0.04 else 0.0) + minOf(0.03, l.uses * 0.003)
                // hit is kept so the next filter drops lessons sharing no query token, except
                // "tercih" lessons.
                Triple(l, rank, hit)
            }
            .filter { it.third > 0 || it.first.kind == "tercih" }
            .sortedByDescending { it.second }
            .take(k)
            .map { it.first }
    }

    // reflection prompt (messages array)
    fun reflectionMessages(mode: String, question: String, steps: List<String>, answer: String, extra: String? = null): JsonArray {
        val head = "Bir kod asistanının tamamlanmış görev turunu inceliyorsun. Gelecekte AYNI kullanıcıya/projeye yardım ederken işe yarayacak EN FAZLA 2 kısa ders çıkar. Yalnızca kalıcı değeri olanları yaz: proje yapısı/kuralı, kullanıcı tercihi, bir hata ve çözümü, işe yarayan komut/yaklaşım. Genel programlama bilgisini ve bu görevin tek seferlik ayrıntısını YAZMA. URL, parola, anahtar yazma. Biçim (her satır): - [tür|kapsam] ders   — tür: tercih|hata|başarı|kural ; kapsam: proje|genel. Ders Türkçe ve tek cümle olsun. Ders yoksa yalnızca BOŞ yaz."
        // A "correction" quotes at most 300 characters of extra, or an empty quote when extra is
        // null. Unknown modes add nothing.
        val note = when (mode) {
            "up" -> "\nKullanıcı bu yaklaşımı BEĞENDİ. İşe yarayan yaklaşımı \"başarı\" dersi olarak yaz."
            "down" -> "\nKullanıcı bu cevaptan MEMNUN KALMADI. Neyin yanlış gitmiş olabileceğini \"kaçınılacak şey\" olarak dersleştir."
            "correction" -> "\nKullanıcı seni şöyle DÜZELTTİ: \"${(extra ?: "").take(300)}\". Bunu \"tercih\" ya da \"kural\" olarak dersleştir."
            else -> ""
        }
        // Keeps at most ten steps, and a blank joined list becomes a placeholder.
        val body = "GÖREV: ${question.take(600)}\nADIMLAR: ${steps.take(10).joinToString(" | ").ifBlank { "(yok)" }}\nSONUÇ: ${answer.take(800)}"
        return JsonArray().apply {
            add(com.google.gson.JsonObject().apply { addProperty("role", "system"); addProperty("content", head + note) })
            add(com.google.gson.JsonObject().apply { addProperty("role", "user"); addProperty("content", body) })
        }
    }
}
