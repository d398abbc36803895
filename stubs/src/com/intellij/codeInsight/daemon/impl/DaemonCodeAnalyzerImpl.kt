// Stand-in for IntelliJ IDEA: com.intellij.codeInsight.daemon.impl (DaemonCodeAnalyzerImpl, HighlightInfo).
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.project.Project
import java.util.WeakHashMap

class HighlightInfo(val description: String, val startOffset: Int, val endOffset: Int, val severity: HighlightSeverity)

/**
 * The stand-in's error analysis, the plainest one: an ERROR for each bracket ( [ { that is never closed, each
 * closing bracket that has no opener, and each "…" or '…' string that the line ends inside.
 * // and /* */ comments are skipped; a triple-quoted string may span lines.
 */
object DaemonCodeAnalyzerImpl {
    private val cache = WeakHashMap<Document, Pair<Long, List<HighlightInfo>>>()

    @JvmStatic
    fun getHighlights(document: Document, minSeverity: HighlightSeverity?, project: Project): List<HighlightInfo> =
        analyze(document).filter { minSeverity == null || it.severity.myVal >= minSeverity.myVal }

    internal fun analyze(document: Document): List<HighlightInfo> {
        val stamp = (document as? DocumentImpl)?.modificationStamp
        synchronized(cache) { cache[document]?.let { (s, l) -> if (stamp != null && s == stamp) return l } }
        val l = analyze(document.text)
        if (stamp != null) synchronized(cache) { cache[document] = stamp to l }
        return l
    }

    internal fun analyze(t: String): List<HighlightInfo> {
        val out = ArrayList<HighlightInfo>()
        val open = ArrayDeque<Int>()
        val pairs = mapOf(')' to '(', ']' to '[', '}' to '{')
        fun err(msg: String, a: Int, b: Int) { out += HighlightInfo(msg, a, b, HighlightSeverity.ERROR) }
        var i = 0
        while (i < t.length) {
            val c = t[i]
            when {
                t.startsWith("//", i) -> i = t.indexOf('\n', i).let { if (it < 0) t.length else it }
                t.startsWith("/*", i) -> i = t.indexOf("*/", i + 2).let { if (it < 0) t.length else it + 2 }
                t.startsWith("\"\"\"", i) -> {
                    val e = t.indexOf("\"\"\"", i + 3)
                    if (e < 0) { err("Unterminated string", i, t.length); i = t.length } else i = e + 3
                }
                c == '"' || c == '\'' -> {
                    var j = i + 1
                    while (j < t.length && t[j] != c && t[j] != '\n') j += if (t[j] == '\\') 2 else 1
                    if (j >= t.length || t[j] != c) err("Unterminated string", i, minOf(j, t.length))
                    i = minOf(j, t.length - 1) + 1
                }
                c == '(' || c == '[' || c == '{' -> { open.addLast(i); i++ }
                c in pairs -> {
                    // A closer pairs with the nearest matching opener; openers left above it were never closed.
                    val k = open.indexOfLast { t[it] == pairs[c] }
                    if (k < 0) err("Unexpected '$c'", i, i + 1)
                    else while (open.size > k) open.removeLast().let { if (open.size > k) err("Unclosed '${t[it]}'", it, it + 1) }
                    i++
                }
                else -> i++
            }
        }
        open.forEach { err("Unclosed '${t[it]}'", it, it + 1) }
        return out.sortedBy { it.startOffset }
    }
}
