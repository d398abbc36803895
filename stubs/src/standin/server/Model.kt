// Stand-in for the language model behind the plug-in's cloud server, the BYOK providers and the local endpoint:
// a plain text program, not an LLM. Every answer is computed from the request by the rules below.
package standin.server

import com.google.gson.JsonParser
import java.awt.Color
import java.awt.Font
import java.awt.Polygon
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/** One message of a conversation, whatever protocol brought it; tool is the called tool's name for role "tool". */
internal class Turn(val role: String, val text: String, val images: List<String> = emptyList(), val tool: String = "")
internal class ToolCall(val id: String, val name: String, val args: String)
internal class Answer(val text: String, val calls: List<ToolCall> = emptyList())
internal class HttpError(val code: Int, msg: String) : RuntimeException(msg)

internal object Model {
    /**
     * After tool results the answer quotes them; else a line `TOOLNAME {json}` of the last user message naming
     * an offered tool becomes that call; else the prompts whose answers the plug-in parses get their format;
     * else a plain reading of the last user message.
     */
    fun answer(system: String, turns: List<Turn>, tools: Set<String>, model: String): Answer {
        // Only the system text, the turns, the offered tool names and the model name are read.
        // Sampling settings have no effect here, so equal requests always give equal answers,
        // unlike a sampled language model.
        val lastUser = turns.indexOfLast { it.role == "user" }
        val results = turns.drop(lastUser + 1).filter { it.role == "tool" }
        if (results.isNotEmpty()) return Answer("Araç sonuçları:\n\n" + results.joinToString("\n\n") {
            "**${it.tool.ifBlank { "araç" }}** →\n```\n${it.text.trimEnd()}\n```" })
        val user = turns.getOrNull(lastUser)
        val text = user?.text ?: ""
        if (tools.isNotEmpty()) {
            val calls = text.lines().mapNotNull { toolLine(it, tools) }
                .mapIndexed { i, (n, a) -> ToolCall("call_${i}_" + Integer.toHexString((n + a + turns.size).hashCode()), n, a) }
            if (calls.isNotEmpty()) return Answer("", calls)
        }
        return Answer(when {
            system.contains("BİRLEŞTİRME") -> merge(text)
            system.contains("- [tür|kapsam]") -> lesson(system, text)
            system.contains("Conventional Commits") -> commit(text)
            system.contains("<CURSOR>") -> complete(text.substringBefore("<CURSOR>"), text.substringAfter("<CURSOR>", ""))
            system.contains("kod düzenleme motoru") -> edit(system, text)
            else -> reading(text, user?.images ?: emptyList(), model)
        })
    }

    private fun toolLine(line: String, tools: Set<String>): Pair<String, String>? {
        val m = Regex("^\\s*([A-Za-z_][\\w.-]*)\\s+(\\{.*\\})\\s*$").find(line) ?: return null
        if (m.groupValues[1] !in tools) return null
        val args = try { JsonParser.parseString(m.groupValues[2]).asJsonObject } catch (_: Exception) { return null }
        return m.groupValues[1] to args.toString()
    }

    /** Word-ish pieces, the stand-in's token count. */
    private fun tokens(s: String) = Regex("\\w+|[^\\s\\w]").findAll(s).count()

    /** The token counts of the prompt (system text and turns) and of the answer. */
    fun tokens(system: String, turns: List<Turn>, a: Answer) =
        tokens(system + turns.joinToString("\n") { it.text }) to tokens(a.text + a.calls.joinToString { it.args })

    // ---- code reading: brackets and declarations, with comments and string literals left out
    private class Open(val c: Char, val indent: String)
    private class Balance(val open: List<Open>, val extra: List<Char>)
    private val PAIRS = mapOf('(' to ')', '[' to ']', '{' to '}')
    private val DECL = Regex("\\b(?:fun|function|class|interface|object|def|func|struct|enum|trait|val|var|const|let)\\s+([A-Za-z_$][\\w$]*)")

    private fun strip(t: String) = t.replace(Regex("/\\*[\\s\\S]*?\\*/"), "")
        .replace(Regex("(^|[^:])//.*$", RegexOption.MULTILINE), "$1")
        .replace(Regex("\"(?:\\\\.|[^\"\\\\\\n])*\""), "\"\"")
        .replace(Regex("'(?:\\\\.|[^'\\\\\\n])*'"), "''")

    private fun balance(code: String): Balance {
        val open = ArrayList<Open>(); val extra = ArrayList<Char>()
        for (line in strip(code).lines()) {
            val indent = Regex("^[ \\t]*").find(line)!!.value
            for (c in line) when {
                c in PAIRS.keys -> open += Open(c, indent)
                c in PAIRS.values -> if (open.isNotEmpty() && PAIRS[open.last().c] == c) open.removeAt(open.size - 1) else extra += c
            }
        }
        return Balance(open, extra)
    }

    /** The code with what its open brackets need appended: `}` on its own line at the opener's indent. */
    private fun closeAll(code: String, open: List<Open>): String {
        val sb = StringBuilder(code.trimEnd())
        for (o in open.reversed()) if (o.c == '{') sb.append("\n").append(o.indent).append('}') else sb.append(PAIRS[o.c])
        return sb.toString()
    }

    private fun code(text: String): Pair<String, String>? {
        Regex("```([\\w+#.-]*)\\n([\\s\\S]*?)```").find(text)?.let { return it.groupValues[1] to it.groupValues[2].trimEnd() }
        val b = balance(text)
        val looks = b.open.isNotEmpty() || b.extra.isNotEmpty() || DECL.containsMatchIn(text) ||
            text.lines().any { Regex("[;{}]\\s*$").containsMatchIn(it) }
        return if (looks) "" to text.trimEnd() else null
    }

    private fun reading(text: String, images: List<String>, model: String): String {
        val first = text.lines().firstOrNull { it.isNotBlank() }?.trim()?.take(160) ?: ""
        val sb = StringBuilder("«$first» — ${text.lines().size} satır, ${Regex("\\S+").findAll(text).count()} kelime aldım.")
        code(text)?.let { (lang, c) ->
            val names = DECL.findAll(c).map { it.groupValues[1] }.distinct().take(12).toList()
            val b = balance(c)
            sb.append("\n\nKod: ${c.lines().size} satır")
            if (names.isNotEmpty()) sb.append("; tanımlar: ").append(names.joinToString(", ") { "`$it`" })
            if (b.extra.isNotEmpty()) sb.append("; fazla kapanış: ").append(b.extra.joinToString(" ") { "`$it`" })
            if (b.open.isEmpty()) sb.append(if (b.extra.isEmpty()) "; parantezler dengeli." else ".")
            else sb.append("; kapanmamış: ").append(b.open.joinToString(" ") { "`${it.c}`" })
                .append(". Kapatılmış hali:\n\n```$lang\n").append(closeAll(c, b.open)).append("\n```")
        }
        images.forEach { sb.append("\n\n").append(describe(it)) }
        return sb.append("\n\n_($model: isteği düz kurallarla yanıtlayan yedek program; dil modeli değil.)_").toString()
    }

    private fun imageBytes(img: String): ByteArray = try { Base64.getMimeDecoder().decode(img.substringAfter("base64,")) }
        catch (_: Exception) { throw HttpError(400, "resim okunamadı") }

    /**
     * Only the pixel size and the average colour of a sampled grid are reported. A vision model
     * would describe what the image shows.
     */
    private fun describe(img: String): String {
        val bi = ImageIO.read(ByteArrayInputStream(imageBytes(img))) ?: throw HttpError(400, "resim okunamadı")
        var r = 0L; var g = 0L; var b = 0L
        val step = maxOf(1, minOf(bi.width, bi.height) / 64)
        var n = 0
        for (y in 0 until bi.height step step) for (x in 0 until bi.width step step) {
            val p = bi.getRGB(x, y); r += (p shr 16) and 255; g += (p shr 8) and 255; b += p and 255; n++
        }
        return "Görsel: ${bi.width}×${bi.height} piksel, ortalama renk #%02x%02x%02x.".format(r / n, g / n, b / n)
    }

    // ---- formats the plug-in parses

    /** SmartApply's merge round: NOCHANGE when the snippet's lines already stand in the file, else one SEARCH/REPLACE block. */
    private fun merge(text: String): String {
        val file = text.substringAfter("DOSYA:\n```\n").substringBefore("\n```\n\nUYGULANACAK PARÇA:")
        val snippet = text.substringAfter("UYGULANACAK PARÇA:\n```\n").removeSuffix("```").removeSuffix("\n")
        fun n(l: String) = l.replace(Regex("\\s+"), " ").trim()
        val fl = file.lines(); val fn = fl.map(::n)
        val sn = snippet.lines().map(::n).filter { it.isNotEmpty() }
        if (sn.isEmpty() || fn.filter { it.isNotEmpty() }.windowed(sn.size).any { it == sn }) return "NOCHANGE"
        val first = sn[0]
        val name = DECL.find(first)?.groupValues?.get(1)
        val start = fn.indexOfFirst { it == first }.takeIf { it >= 0 }
            ?: name?.let { nm -> fl.indexOfFirst { DECL.find(it)?.groupValues?.get(1) == nm } }?.takeIf { it >= 0 }
        val search: String; val replace: String
        if (start != null) {
            var d = 0; var end = start
            for (i in start until fl.size) { d += fl[i].count { it in "([{" } - fl[i].count { it in ")]}" }; end = i; if (d <= 0) break }
            search = fl.subList(start, end + 1).joinToString("\n"); replace = snippet
        } else {
            // no anchor: append after the shortest tail of the file that occurs once
            val k = (1..fl.size).first { k -> fl.takeLast(k).joinToString("\n").let { t -> file.split(t).size == 2 } || k == fl.size }
            search = fl.takeLast(k).joinToString("\n").trimEnd(); replace = search + "\n\n" + snippet
        }
        return "<<<<<<< SEARCH\n$search\n=======\n$replace\n>>>>>>> REPLACE"
    }

    /** Learn's reflection: one lesson from the feedback note and the turn, or BOŞ. */
    private fun lesson(system: String, body: String): String {
        val task = body.substringAfter("GÖREV: ").substringBefore("\nADIMLAR:").trim().lines().first().take(90)
        val steps = body.substringAfter("ADIMLAR: ", "(yok)").substringBefore("\nSONUÇ:").trim().take(100)
        val fixed = Regex("DÜZELTTİ: \"([^\"]*)\"").find(system)?.groupValues?.get(1)?.trim()
        return when {
            !fixed.isNullOrBlank() -> "- [tercih|genel] ${fixed.take(200)}"
            task.isBlank() -> "BOŞ"
            system.contains("BEĞENDİ") -> "- [başarı|proje] \"$task\" işinde yapılan işe yaradı" + (if (steps != "(yok)") ": $steps" else ".")
            system.contains("MEMNUN KALMADI") -> "- [hata|proje] \"$task\" isteğine verilen yanıt beğenilmedi; bir dahakine önce ilgili dosyaları oku."
            steps != "(yok)" -> "- [başarı|proje] \"$task\" işi şu adımlarla yapıldı: $steps"
            else -> "BOŞ"
        }
    }

    /** CommitMsg: a Conventional Commits message read off the diff's file headers and line counts. */
    private fun commit(diff: String): String {
        class F(val path: String, var added: Boolean = false, var deleted: Boolean = false, var plus: Int = 0, var minus: Int = 0)
        val files = ArrayList<F>()
        for (l in diff.lines()) when {
            l.startsWith("diff --git ") -> files += F(l.substringAfterLast(" b/"))
            files.isEmpty() -> {}
            l.startsWith("new file mode") -> files.last().added = true
            l.startsWith("deleted file mode") -> files.last().deleted = true
            l.startsWith("+++") || l.startsWith("---") -> {}
            l.startsWith("+") -> files.last().plus++
            l.startsWith("-") -> files.last().minus++
        }
        if (files.isEmpty()) return "chore: update files"
        val names = files.map { it.path.substringAfterLast('/') }
        val type = when {
            files.all { Regex("\\.(md|txt|rst|adoc)$").containsMatchIn(it.path) } -> "docs"
            files.all { Regex("(^|/)(src/)?tests?/|Test\\.|_test\\.|\\.test\\.|\\.spec\\.").containsMatchIn(it.path) } -> "test"
            files.any { it.added } -> "feat"
            else -> "chore"
        }
        val verb = when { files.all { it.added } -> "add"; files.all { it.deleted } -> "remove"; else -> "update" }
        val scope = files.map { it.path.substringBeforeLast('/', "").substringAfterLast('/') }.distinct().singleOrNull()?.takeIf { it.isNotEmpty() }
        val what = if (names.size <= 2) names.joinToString(" and ") else "${names.size} files"
        val head = ("$type${scope?.let { "($it)" } ?: ""}: $verb $what").take(72)
        if (files.size == 1) return head
        return head + "\n\n" + files.take(4).joinToString("\n") { "- ${it.path.substringAfterLast('/')}: +${it.plus} -${it.minus}" }
    }

    /** The edit action: the code with the instruction as a comment above it and its open brackets closed. */
    private fun edit(system: String, text: String): String {
        val instr = text.substringAfter("Talimat: ").substringBefore("\n\nKod:\n").trim()
        val code = text.substringAfter("\n\nKod:\n")
        val ext = Regex("Dosya türü: ([^.\\s]+)").find(system)?.groupValues?.get(1) ?: ""
        val (open, close) = when (ext.lowercase()) {
            "py", "rb", "sh", "bash", "yml", "yaml", "toml", "r" -> "# " to ""
            "html", "xml", "md", "vue", "svg" -> "<!-- " to " -->"
            "sql", "lua", "hs" -> "-- " to ""
            else -> "// " to ""
        }
        val indent = Regex("^[ \\t]*").find(code.lines().firstOrNull { it.isNotBlank() } ?: "")!!.value
        return "$indent$open$instr$close\n" + closeAll(code, balance(code).open)
    }

    /**
     * Fill-in-the-middle: the rest of the identifier being typed, taken from the most frequent longer identifier in
     * the text that starts with it, then what closes the brackets the current line leaves open and its rest doesn't close.
     */
    fun complete(prefix: String, suffix: String): String {
        val word = Regex("[A-Za-z_$][\\w$]*$").find(prefix)?.value ?: ""
        var rest = ""
        if (word.length >= 2) {
            val seen = Regex("[A-Za-z_$][\\w$]*").findAll(prefix.dropLast(word.length) + " " + suffix).map { it.value }
                .filter { it.length > word.length && it.startsWith(word) }.groupingBy { it }.eachCount()
            seen.maxByOrNull { it.value }?.let { rest = it.key.substring(word.length) }
        }
        val line = prefix.substringAfterLast('\n') + rest
        val open = ArrayList(balance(line).open)
        for (c in strip(suffix.substringBefore('\n'))) {
            if (c in PAIRS.values && open.isNotEmpty() && PAIRS[open.last().c] == c) open.removeAt(open.size - 1)
        }
        val sb = StringBuilder(rest)
        for (o in open.reversed()) if (o.c == '{') sb.append("\n").append(o.indent).append('}') else sb.append(PAIRS[o.c])
        return sb.toString()
    }

    // ---- image: shapes counted, coloured and named by the prompt's words, the prompt written under them
    private val COLORS = mapOf("kırmızı" to Color(220, 40, 40), "red" to Color(220, 40, 40), "mavi" to Color(40, 90, 220),
        "blue" to Color(40, 90, 220), "yeşil" to Color(40, 170, 70), "green" to Color(40, 170, 70), "sarı" to Color(240, 200, 30),
        "yellow" to Color(240, 200, 30), "mor" to Color(130, 50, 180), "purple" to Color(130, 50, 180),
        "turuncu" to Color(245, 130, 20), "orange" to Color(245, 130, 20), "siyah" to Color.BLACK, "black" to Color.BLACK,
        "beyaz" to Color.WHITE, "white" to Color.WHITE, "pembe" to Color(240, 120, 170), "pink" to Color(240, 120, 170),
        "gri" to Color.GRAY, "gray" to Color.GRAY, "grey" to Color.GRAY)

    /**
     * Only the prompt is read. The result is always a 512×512 PNG, and the same prompt always
     * gives the same picture, unlike a generative image model.
     */
    fun image(prompt: String): ByteArray {
        val words = Regex("[\\p{L}\\p{N}]+").findAll(prompt.lowercase()).map { it.value }.toList()
        val h = prompt.hashCode()
        val colors = words.mapNotNull { COLORS[it] }.ifEmpty { listOf(Color.getHSBColor((h and 255) / 255f, 0.6f, 0.85f)) }
        val count = words.firstNotNullOfOrNull { it.toIntOrNull() }?.coerceIn(1, 12) ?: maxOf(1, minOf(6, words.size))
        val shape = words.firstOrNull { it.startsWith("kare") || it == "square" || it.startsWith("üçgen") || it == "triangle" } ?: "daire"
        val size = 512
        val bi = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val g = bi.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.getHSBColor(((h ushr 8) and 255) / 255f, 0.15f, 0.97f); g.fillRect(0, 0, size, size)
        val cols = Math.ceil(Math.sqrt(count.toDouble())).toInt(); val cell = 400 / cols
        for (i in 0 until count) {
            val x = 56 + (i % cols) * cell + cell / 8; val y = 40 + (i / cols) * cell + cell / 8; val d = cell * 3 / 4
            g.color = colors[i % colors.size]
            when {
                shape.startsWith("kare") || shape == "square" -> g.fillRect(x, y, d, d)
                shape.startsWith("üçgen") || shape == "triangle" -> g.fillPolygon(Polygon(intArrayOf(x + d / 2, x, x + d), intArrayOf(y, y + d, y + d), 3))
                else -> g.fillOval(x, y, d, d)
            }
        }
        g.color = Color.DARK_GRAY; g.font = Font(Font.SANS_SERIF, Font.PLAIN, 16)
        g.drawString(prompt.take(60), 16, size - 20)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(bi, "png", it) }.toByteArray()
    }
}
