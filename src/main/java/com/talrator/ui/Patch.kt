/*
 * Applies one search/replace edit to text and returns a Result holding either the new content or
 * the unchanged original with a reason. apply first counts exact substring hits with count. It
 * then falls back to comparing windows of lines after normalize has collapsed their whitespace.
 * fail builds every rejection, so each failure path returns the input content unchanged.
 */
package com.talrator.ui

/**
 * SEARCH/REPLACE yaması.
 * Önce birebir eşleşme dener: search metni dosyada tam bir kez geçmelidir.
 * Bulamazsa satırları boşluk farklarını yok sayarak karşılaştırır; eşleşme
 * birden fazla yerdeyse yama reddedilir.
 * Başarısız olursa `ok` false olur ve içerik değişmeden döner.
 */
object Patch {

    /**
     * mode is "exact" or "fuzzy" on success and empty on failure.
     */
    data class Result(val ok: Boolean, val content: String, val error: String? = null,
                      val mode: String = "")

    /** [original] içinde [search]'i [replace] ile değiştirir. Atomik sonuç döner. */
    fun apply(original: String, search: String, replace: String): Result {
        if (search.isBlank()) return fail(original, "search boş olamaz")
        // 1) Birebir eşleşme.
        val exactHits = count(original, search)
        if (exactHits == 1) {
            // With exactly one hit, replace() can only change that single occurrence.
            return Result(true, original.replace(search, replace), mode = "exact")
        }
        if (exactHits > 1) return fail(original,
            "search metni dosyada $exactHits kez geçiyor; daha fazla satır ekleyip tekilleştir")
        // 2) Bulanık eşleşme — her satırdaki boşluk dizileri tek boşluğa indirilip kırpılır.
        //    Eşleşen konumlar sayılır; birden fazlaysa belirsizdir → reddet.
        val origLines = original.split("\n")
        /**
         * A trailing newline in search leaves an empty last element, and dropping it stops the
         * window from requiring an empty line, so "a\nb\n" matches two lines.
         */
        val searchLines = search.split("\n").let { if (it.last().isEmpty()) it.dropLast(1) else it }
        val normLines = searchLines.map { normalize(it) }
        if (normLines.isEmpty()) return fail(original, "search sadece boşluk içeriyor")
        var foundIdx = -1
        var foundCount = 0
        /**
         * Every window start is tried and every match is counted, while foundIdx keeps the last
         * match. If search has more lines than the file, the range is empty and nothing is found.
         */
        for (i in 0..origLines.size - normLines.size) {
            var ok = true
            for (j in normLines.indices) {
                if (normalize(origLines[i + j]) != normLines[j]) { ok = false; break }
            }
            if (ok) { foundIdx = i; foundCount++ }
        }
        if (foundCount == 0) return fail(original, "search metni dosyada bulunamadı (dosyayı yeniden oku)")
        if (foundCount > 1) return fail(original,
            "search metni $foundCount yerde eşleşiyor; daha fazla bağlam ekle")
        val head = origLines.subList(0, foundIdx)
        val tail = origLines.subList(foundIdx + normLines.size, origLines.size)
        /**
         * The matched lines are replaced by replace's lines. One trailing newline is dropped so
         * that no extra blank line is added, and an empty replace removes the lines.
         */
        val body = if (replace.isEmpty()) emptyList() else replace.removeSuffix("\n").split("\n")
        return Result(true, (head + body + tail).joinToString("\n"), mode = "fuzzy")
    }

    private fun fail(original: String, msg: String) = Result(false, original, msg)
    private fun count(hay: String, needle: String): Int {
        if (needle.isEmpty()) return 0
        var n = 0; var i = hay.indexOf(needle, 0)
        // Searching resumes after the whole match, so overlapping occurrences are not counted,
        // e.g. "aa" in "aaa" counts 1.
        while (i >= 0) { n++; i = hay.indexOf(needle, i + needle.length) }
        return n
    }
    /**
     * Collapses every whitespace run, tabs included, to one space and trims, so "\tif  (x)"
     * becomes "if (x)".
     */
    private fun normalize(l: String): String = l.replace(Regex("\\s+"), " ").trim()

}
