/*
 * Pure text helpers for inline completion with no shared state apart from each RateGate's
 * timestamp deque. shouldTrigger gates a request from the caret line and the lines above it.
 * extractImports and commentFor feed header, which builds the comment-prefixed context. parseFim
 * pulls the model text out of a response, and clean trims that text against the prefix and suffix
 * around the caret.
 */
package com.talrator.ui

import com.google.gson.JsonObject

/**
 * Inline autocomplete core (no IntelliJ dependencies).
 * Trigger gate → completion cleaning (trailing-overlap + newline stop) →
 * comment-prefix header (imports + open tabs, char-budgeted) →
 * FIM response parsing → rate gate.
 */
object GhostCore {

    /** Should we speculatively request a completion for this caret position? */
    fun shouldTrigger(line: String, col: Int, prevLines: List<String>): Boolean {
        // Clamping keeps substring from throwing: col 50 on a 10-char line gives c = 10, and col
        // -1 gives 0.
        val c = col.coerceIn(0, line.length)
        val before = line.substring(0, c)
        val rest = line.substring(c)

        // Only trigger when the caret is at/near end of line (ignore trailing junk).
        if (!REST_OK.matches(rest)) return false

        if (COMMENT_LINE.containsMatchIn(before) && !Regex("\\b(todo|fixme)\\b", RegexOption.IGNORE_CASE)
                .containsMatchIn(before)
        ) return false

        // Inside a string literal on the cursor line → no.
        if (insideString(before)) return false

        // Once a quote or '<' follows an import keyword, a path is being typed (e.g. #include < or
        // from "./), so no request is made.
        if (IMPORT_PATH.containsMatchIn(before) && Regex("['\"<]").containsMatchIn(before)) return false

        val typed = before.trim()
        if (typed.isEmpty()) {
            // Fresh / blank line → trigger only right after an opener, comment, or block head.
            val prev = prevLines.firstOrNull { it.isNotBlank() } ?: return false
            // Only the first non-blank entry of prevLines is checked, so it must be the nearest
            // line; e.g. a line ending in { or starting with if lets a blank line trigger.
            return OPENERS.containsMatchIn(prev) || COMMENT_LINE.containsMatchIn(prev) ||
                BLOCK_HEAD.containsMatchIn(prev)
        }
        // Mid-line: need at least a couple chars typed, and not right after a terminator.
        if (typed.length < 2) return false
        // E.g. typed "foo();" or "}" is rejected, while "foo(" passes.
        if (Regex("[;}]\\s*$").containsMatchIn(typed) && !Regex("\\{\\s*$").containsMatchIn(typed)) return false
        return true
    }

    /**
     * Each quote kind is counted separately, skipping the character after every backslash; an odd
     * count means a literal is still open, e.g. print("a\"b counts one quote.
     */
    private fun insideString(before: String): Boolean {
        for (q in listOf("\"", "'", "`")) {
            var n = 0; var i = 0
            while (i < before.length) {
                if (before[i] == '\\') { i += 2; continue }
                if (before[i].toString() == q) n++
                i++
            }
            if (n % 2 == 1) return true
        }
        return false
    }

    /**
     * Strip fences/markers, remove code echoed before/after the cursor, and stop at the
     * first blank line that follows real content.
     */
    fun clean(raw: String, prefix: String, suffix: String, maxLines: Int = 10): String {
        // Without multiline mode, ^ and $ match only the ends of the whole string, so only a
        // leading ```lang line and a trailing fence are removed.
        var t = raw
            .replace(Regex("^```[a-z0-9_+-]*\\n?", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\n?```\\s*$"), "")
            .replace("<CURSOR>", "").replace("</CURSOR>", "")
            .replace("\r", "")
            .trimEnd()
        if (t.isBlank()) return ""

        val curLine = prefix.substring(prefix.lastIndexOf('\n') + 1)
        // Drops an echo of the current line only when it has more than three non-space chars:
        // prefix ending "  val x" with completion "  val x = 1" leaves " = 1".
        if (curLine.trim().length > 3 && t.startsWith(curLine)) t = t.substring(curLine.length)

        // Trailing overlap: longest suffix of `t` that equals a prefix of `suffix`'s first line.
        val sufLine = suffix.substringBefore('\n').trimEnd()
        if (sufLine.isNotBlank()) {
            // The longest overlap is tried first: with sufLine ")" and t "bar(x))", k = 1 cuts t
            // to "bar(x)"; whitespace-only pieces never count.
            for (k in minOf(sufLine.length, t.length) downTo 1) {
                val piece = sufLine.substring(0, k)
                if (piece.isNotBlank() && t.endsWith(piece)) { t = t.substring(0, t.length - k); break }
            }
        }

        val keep = ArrayList<String>()
        for ((i, l) in t.split('\n').withIndex()) {
            if (keep.size >= maxLines) break
            if (i > 0 && l.isBlank() && keep.any { it.isNotBlank() }) break
            keep += l
        }
        t = keep.joinToString("\n").trimEnd()
        if (t.isBlank()) return ""

        // If the completion just repeats the next non-empty suffix line, it adds nothing — drop it.
        val nextSuf = suffix.split('\n').take(3).map { it.trim() }.firstOrNull { it.isNotEmpty() }
        if (nextSuf != null && t.trim() == nextSuf) return ""
        return t
    }

    /** Comment sigil for the line-comment context header, by file extension. */
    fun commentFor(ext: String): String = when (ext.lowercase()) {
        "py", "rb", "sh", "bash", "yml", "yaml", "toml", "pl", "r", "mk", "dockerfile" -> "#"
        "lua", "sql", "hs" -> "--"
        else -> "//"
    }

    private val IMPORT_LINE = Regex("^\\s*(import\\b|from\\s+\\S+\\s+import\\b|const\\s+\\w+\\s*=\\s*require\\(|using\\s|#include\\b|use\\s|package\\s|require\\s|@import\\b)")

    /** Pull import-ish lines only from the head of the file. */
    fun extractImports(text: String): List<String> =
        text.lineSequence().take(120).filter { IMPORT_LINE.containsMatchIn(it) && it.length < 200 }
            .take(20).toList()

    /**
     * Comment-prefixed header carried to the model: file path, imports, and the first lines of
     * up to two open files — all inside a char budget.
     */
    fun header(
        file: String,
        comment: String,
        imports: List<String>,
        neighbours: List<Pair<String, String>>,   // (name, content)
        budget: Int = 2400
    ): String {
        val lines = ArrayList<String>()
        lines.add("$comment File: $file")
        if (imports.isNotEmpty()) {
            lines.add("$comment Imports:")
            // Only 15 imports are used, so up to five of those returned by extractImports are
            // dropped here.
            imports.take(15).forEach { lines.add("$comment ${it.trim()}") }
        }
        for ((nf, content) in neighbours.take(2)) {
            lines.add("$comment Open file: $nf")
            content.lineSequence().take(20).forEach { lines.add("$comment ${it.trimEnd()}") }
        }
        // Enforce budget: stop at the first line that would overflow it.
        val sb = StringBuilder()
        for (l in lines) {
            // The +1 counts the newline; break rather than skip means every later line (file, then
            // imports, then neighbours) is lost once one fails, and an over-long first line yields
            // "".
            if (sb.length + l.length + 1 > budget) break
            sb.append(l).append('\n')
        }
        return sb.toString()
    }

    /** Handle both chat (message.content) and plain completion (text) response shapes. */
    fun parseFim(json: JsonObject): String {
        // Only the first choice is read; a missing or empty choices array gives "".
        val ch = json.getAsJsonArray("choices")?.firstOrNull()?.asJsonObject ?: return ""
        val m = ch.getAsJsonObject("message")?.get("content")
        if (m != null && !m.isJsonNull) return m.asString
        val t = ch.get("text")
        return if (t != null && !t.isJsonNull) t.asString else ""
    }

    /** Client-side rate gate: at most [limit] accepted requests per rolling [windowMs] window. */
    class RateGate(private val limit: Int, private val windowMs: Long = 60_000L) {
        private val hits = ArrayDeque<Long>()

        @Synchronized
        fun take(now: Long = System.currentTimeMillis()): Boolean {
            // E.g. limit 3 with hits at 0, 10000 and 20000: take(59999) returns false, while
            // take(60000) evicts 0 and is accepted.
            while (hits.isNotEmpty() && now - hits.first() >= windowMs) hits.removeFirst()
            if (hits.size >= limit) return false
            hits.addLast(now)
            return true
        }
    }

    private val OPENERS = Regex("[{(\\[:,=>]\\s*$|=>\\s*$|\\bthen\\s*$|\\bdo\\s*$")
    private val COMMENT_LINE = Regex("^\\s*(//|#|--|/\\*|\\*|<!--|;)")
    private val REST_OK = Regex("^[\\s)\\]}'\"`;,]*$")
    private val IMPORT_PATH = Regex("^\\s*(import|from|using|#include|require)\\b")
    private val BLOCK_HEAD = Regex("^\\s*(def|function|fn|func|fun|class|if|for|while|else|try)\\b")
}
